package SytaLio;

import genome.Genome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The peaks of one chromosome whose rounded height is one class value.
 */
public class PeakClass {
	private int classValue; // the rounded peak height shared by the peaks
	private String chromosome; // the chromosome of the peaks
	private float falsePositives; // normalized control count, the expected number of false peaks
	private float numberWOselection; // sample count of the log line
	private List<Peak> peaks;
	
	public PeakClass(int classValue, String chromosome){
		this.classValue = classValue;
		this.chromosome = chromosome;
		peaks = new ArrayList<Peak>();
	}
	
	public void setFalsePositives(float falsePositives){
		this.falsePositives = falsePositives;
	}
	
	public float getFalsePositives(){
		return falsePositives;
	}
	
	public void setNumberWOselection(float numberWOselection){
		this.numberWOselection = numberWOselection;
	}
	
	public void addPeakAt(String chromosome, int start, int end, int maxPos, float height){
		peaks.add(new Peak(height, chromosome, start, end, maxPos));
	}
	
	public List<Peak> getAllPeaks(){
		return peaks;
	}
	
	public int getSize(){
		return peaks.size();
	}
	
	public void deletePeaksWithoutWigs(){
		Iterator<Peak> it = peaks.iterator();
		while(it.hasNext()){
			if (!it.next().ifWigSet()){
				it.remove();
			}
		}
	}
	
	/**
	 * Each peak gets the bases peakStart..peakEnd; a peak on a chromosome the genome lacks gets none.
	 */
	public void setSequences(Genome genome){
		for (Peak peak : peaks){
			String s = genome.getSequence(peak.getChromosome(), peak.getPeakStart(), peak.getPeakEnd());
			if (s != null){
				peak.setSequence(s);
			}
		}
	}
	
	/**
	 * @return the peaks as FASTA, each sequence cut by delta
	 */
	public String getsequencesAsString(float delta){
		StringBuilder s = new StringBuilder();
		for (Peak peak : peaks){
			s.append(">" + peak.getChromosome() + ":" + peak.getPeakStart() + "-" + peak.getPeakEnd() + "\n");
			s.append(peak.getSequence(delta) + "\n");
		}
		return s.toString();
	}
}
