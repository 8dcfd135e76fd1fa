package SytaLio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import meme.Motif;

/**
 * The peak selection of one chromosome: class by class, the peaks with the best motif p-values
 * are taken while the FDR stays within its limit and the expected false positives within the budget.
 */
public class Optimization {
	private List<Integer> classes; // class values, highest first
	private double maxNumberOfFalsePositives; // false-positive budget of the chromosome
	private Float fdr; // FDR limit
	private HashMap<Integer,PeakClass> peakList;
	
	public Optimization(List<Integer> classes, double maxNumberOfFalsePositives, Float fdr, HashMap<Integer,PeakClass> peakList){
		this.classes = classes;
		this.maxNumberOfFalsePositives = maxNumberOfFalsePositives;
		this.fdr = fdr;
		this.peakList = peakList;
	}
	
	public void runOptimization(List<Motif> motifs){
		double expectedFalsePositives = 0;
		for (Integer classValue : classes){
			PeakClass pc = peakList.get(classValue);
			List<Peak> peaks = new ArrayList<Peak>(pc.getAllPeaks());
			for (Peak peak : peaks){
				for (Motif motif : motifs){
					float pval = (float) motif.getPval(peak.getSequence());
					if (pval < peak.getMotifPval()){
						peak.setMotifPval(pval);
						peak.setBestMotifID(motif.getID());
					}
				}
			}
			// Taking the k best peaks at threshold t, the k-th smallest p-value, expects FP*t false
			// peaks and an FDR of FP*t/k. The largest k within both limits is taken.
			peaks.sort(Comparator.comparing(Peak::getMotifPval));
			double falsePositives = pc.getFalsePositives();
			int bestK = 0;
			double expected = 0;
			for (int k = 1; k <= peaks.size(); k++){
				double expectedAtK = falsePositives * peaks.get(k - 1).getMotifPval();
				if (expectedAtK / k <= fdr && expectedFalsePositives + expectedAtK <= maxNumberOfFalsePositives){
					bestK = k;
					expected = expectedAtK;
				}
			}
			for (int k = 0; k < bestK; k++){
				peaks.get(k).selectPeak();
				peaks.get(k).setFDR((float) (expected / bestK));
			}
			expectedFalsePositives += expected;
		}
	}
}
