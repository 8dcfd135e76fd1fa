/*
 * Loads a peak-calling run from three inputs and groups the peaks by chromosome and by class. The
 * log must be read first, because its "Current chromosome" lines create the chromosome entries and
 * its Info lines create each class with its false-positive and sample counts. The peak file then
 * puts each peak into the class given by its rounded height. The gzipped wig file fills each
 * peak's coverage, and peaks that got no wig block are then deleted. createFileWithBestSeqs must
 * run before runPeakSelection, and the writers walk the shared `classes` list from its end,
 * looking up chromosomes with or without the "chr" prefix.
 */
package SytaLio;

import genome.Genome;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import meme.Motif;

public class Output {
	/**
	 * Keys are chromosome names that readLogFile gives a "chr" prefix; readLogFile is the only
	 * method that adds entries.
	 */
	private HashMap<String,PeaksOnChromosome> peakAtChro;
	/**
	 * Chromosome names in log order. Most loops walk this list rather than the map, so
	 * removePeaksAtChromosome must update both.
	 */
	private List<String> chromosomes;
	/**
	 * Positive class values in order of first appearance in the log, not sorted. The writers walk
	 * it from the last entry to the first, and readPeakFile falls back to its last entry.
	 */
	private List<Integer> classes;
	
	/* Class which have results for one chromosome */
	private class PeaksOnChromosome {
		/**
		 * Class value to that class's peaks on this chromosome. readPeakFile stops the program if
		 * a peak's class has no entry here.
		 */
		private HashMap<Integer,PeakClass> peakList;
		/**
		 * fdr and maxNumberOfFalsePositives are passed unchanged to Optimization, so setFDR and
		 * setTotalNumberOfFalsePositives must run before runPeakSelection.
		 */
		private Float fdr;
		double maxNumberOfFalsePositives;
		/**
		 * Set only by createFileWithBestSeqs, to the last class value plus one. While it is still
		 * zero, runPeakSelection gets an empty class list.
		 */
		int lastClassIncludedToBest;
		String chromName;
		boolean ifPeakSequencesAreSet;
		
		public PeaksOnChromosome(){
			peakList = new HashMap<Integer,PeakClass>();
			ifPeakSequencesAreSet = false;
		}
		
		public PeaksOnChromosome(String chromName){
			peakList = new HashMap<Integer,PeakClass>();
			this.chromName = chromName;
			ifPeakSequencesAreSet = false;
		}
	
		private PeakClass getPeakClass(int i){
			return peakList.get(i);
		}

		private void setNumberOfFalsePositives(double maxNumberOfFalsePositives){
			this.maxNumberOfFalsePositives = maxNumberOfFalsePositives;
		}
		
		public void setSequences(Genome genome) {
			Iterator<Integer> it = peakList.keySet().iterator();
			Integer classValue;
			while(it.hasNext()){
				classValue = it.next();
				peakList.get(classValue).setSequences(genome);
			}
		}

		public void runPeakSelection(List<Motif> motifs){
			List<Integer> classeslist = new ArrayList<Integer>();
			// Collects values from lastClassIncludedToBest - 1 down to 1 that have an entry. For
			// example, with the field at 6 and entries for 5, 3 and 1, the list is [5, 3, 1].
			for (Integer i = lastClassIncludedToBest - 1; i > 0; i--){
				if (peakList.containsKey(i)){
					classeslist.add(i);
				}
			}
			
			System.out.println("Running peak selection procedure on " + chromName);
			Optimization myOptimization = new Optimization(classeslist, maxNumberOfFalsePositives, fdr, peakList);
			myOptimization.runOptimization(motifs);
		}
		
		/**
		 * Walks classes in the order of the shared list and returns the first peak whose start
		 * lies within one base of the given start, or null. For example, 1001 matches a peak at
		 * 1000 or 1002 but not one at 999.
		 */
		public Peak find(Integer start){
			for (Integer i : classes){
				PeakClass pk = peakList.get(i);
				// A class that this chromosome lacks in the log holds none of its peaks.
				if (pk == null){
					continue;
				}
				for (Peak peak : pk.getAllPeaks()){
					if (Math.abs(start - peak.getPeakStart()) < 2){
						return peak;
					}
				}
			}
			return null;
		}
		
		public void setFDR(Float fdr){
			this.fdr = fdr;
		}
		
		public void deletePeaksWithoutWigs(){
			Iterator<Integer> it = peakList.keySet().iterator();
			Integer classValue;
			PeakClass peakClass;
			while(it.hasNext()){
				classValue = it.next();
				peakClass = peakList.get(classValue);
				peakClass.deletePeaksWithoutWigs();
			}
		}
	}

	/**
	 * Reads log, peaks and wig in this order because each step looks up entries created by the
	 * step before. An IOException is only printed, which leaves whatever was loaded so far.
	 */
	public Output(File inputFile, File logFile, File wigFile){
		peakAtChro = new HashMap<String,PeaksOnChromosome> ();
		chromosomes = new ArrayList<String>();
		classes = new ArrayList<Integer>();
		try {
			System.out.println("Reading summary file");
			readLogFile(logFile);
			System.out.println("Reading file with peaks");
			readPeakFile(inputFile);
			System.out.println("Reading wig file");
			readWigFile(wigFile);
			System.out.println("wig file read");
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void readWigFile(File wigFile) throws IOException{
		// A name not ending in "gz" ends the program with status 1; only the name is checked.
		if (!wigFile.getName().matches(".*gz")){
			System.err.println("wig file must be gzipped");
			System.exit(1);
		}
		// Read file with wig values
		BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(wigFile))));
		
		// Create pattern to parse wig file
		Pattern pattern = Pattern.compile(".*chrom=(\\S+)\\s+start=(\\d+)\\s.*");
		// The header pattern takes the chromosome and start of a block. The number pattern is
		// anchored at the line start, so a header line beginning with letters yields no value.
		Pattern patternNumber = Pattern.compile("^\\d+\\.*\\d*E?-?\\d*");
		
		// heights and i are the buffer and write position of the peak being filled. peak is null
		// while a block matches no peak.
		float heights[] = null;
		String strLine, chrom;
		Integer start;
		Matcher matcher;
		Float height;
		Peak peak = null;
		int i = 0;
		try {
			while ((strLine = br.readLine()) != null){
				matcher = pattern.matcher(strLine);
			    if (matcher.find()) {
			    	// ".fa" is a regex, so its dot matches any character. A name without "chr"
			    	// gets the prefix so it matches the log keys.
			    	chrom = matcher.group(1).replaceAll(".fa","");
			    	if (!chrom.matches("chr.*")){
			    		chrom = "chr" + chrom;
			    	}
			    	start = Integer.parseInt(matcher.group(2));
			    	// A chromosome missing from the log, or a block start with no peak near it,
			    	// leaves peak null, so that block's values are skipped.
			    	if (getPeakAtChro(chrom) == null){
			    		peak = null;
			    	}
			    	else {
			    		peak = getPeakAtChro(chrom).find(start);
			    	}
			    	if (peak != null){
			    		heights = new float[peak.getSequenceLength()];
			    		// The peak holds the buffer from the start, so a block shorter than the
			    		// peak leaves zeros at its end.
			    		peak.setCoverage(heights);
			    		peak.setWig();
			    		i = 0;
			    	}
			    }
			    // Runs on the header line too, but that line adds no value unless it begins with a
			    // digit.
			    if (peak != null){
			    	matcher = patternNumber.matcher(strLine);
			    	if (matcher.find()){
			    			height = Float.parseFloat(matcher.group(0));
			    			heights[i] = height;
			    			i++;
		    		}
		    		// When the buffer holds as many values as the peak is long, the peak is done and
		    		// the rest of a longer block is skipped.
		    		if (i == heights.length){
		    			peak = null;
		    		}
			    }
			}
		  } 
		catch (IOException e) {
			System.err.println ("Error: " + e.getMessage());
		    e.printStackTrace();
		}

		// Peaks are deleted only after every block has been read, so each peak has had every
		// chance to match a block.
		br.close();
		deletePeaksWithoutWigs();
	}
	
	public void deletePeaksWithoutWigs(){
		for (String chromosome: chromosomes){
			peakAtChro.get(chromosome).deletePeaksWithoutWigs();
		}
	}
	
	public void readPeakFile(File peakFile) throws IOException{	
		DataInputStream in = new DataInputStream(new FileInputStream(peakFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		// Create pattern to parse peak file
		Pattern pattern = Pattern.compile("\\d+\\s+(\\S+)\\s+(\\d+)\\s(\\d+)\\s+(\\d+)\\s+(\\d+\\.*\\d*).*");
		
		// Read file with peaks
		Integer classValue;
		String strLine, chrom;
		Integer start, end, mPos;
		Float peakHeight;
		Matcher matcher;
		
		try {
			while ((strLine = br.readLine()) != null){
				// Groups are chromosome, start, end, maximum position and height. The leading
				// number on the line is not kept.
				matcher = pattern.matcher(strLine);
			    if (matcher.find()) {
					peakHeight = Float.parseFloat(matcher.group(5));
					// The class is the rounded height: 7.6 gives 8, and 0.4 gives 0, which the
					// check below drops.
					classValue = Math.round(peakHeight);
					chrom = matcher.group(1).replaceAll(".fa","");
			    	if (!chrom.matches("chr.*")){
			    		chrom = "chr" + chrom;
			    	}
					start = Integer.parseInt(matcher.group(2));
					end = Integer.parseInt(matcher.group(3));
					mPos = Integer.parseInt(matcher.group(4));
					if (classValue > 0){
						if (!classes.contains(classValue)){
							// A class the log never listed goes to the last class added. For
							// example, with classes [2, 5, 9], heights 12 and 4 both land in 9.
							classValue = classes.get(classes.size() - 1);
						}
						if (peakAtChro.containsKey(chrom)){
							// The log gave this chromosome no entry for that class, so the run
							// stops with status 1.
							if (!peakAtChro.get(chrom).peakList.containsKey(classValue)){
								System.err.println("Error in Log file");
								System.exit(1);
							}
							peakAtChro.get(chrom).peakList.get(classValue).addPeakAt(chrom,start,end, mPos,peakHeight);
						}
						else {
							// Retries with "chr" removed. Peaks whose chromosome matches neither
							// form are dropped silently.
							String chromosome = chrom.replace("chr","");
							if (peakAtChro.containsKey(chromosome)){
								if (!peakAtChro.get(chromosome).peakList.containsKey(classValue)){
									System.err.println("Error in Log file");
									System.exit(1);
								}
								peakAtChro.get(chromosome).peakList.get(classValue).addPeakAt(chrom,start,end, mPos,peakHeight);
							}
						}
					}
			    }
			}
		  } 
		catch (IOException e) {
			System.err.println ("Error: " + e.getMessage());
		    e.printStackTrace();
		}
		in.close();
	}

	public void readLogFile(File logFile) throws IOException{
		DataInputStream in = new DataInputStream(new FileInputStream(logFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		// Create pattern to parse log file
		Pattern pattern = Pattern.compile("Info:\\s+(\\d)+.*");
		// The Info pattern must match the whole line. Lines that neither name a chromosome nor
		// match it are ignored.
		Pattern patternClass = Pattern.compile("\\d+\\.*\\d*");
		
		// Read file with p-values and FDR values
		Matcher matcher;
		String strLine;
		Integer classValue;
		Float  normalizControlN, sampleN;
		PeakClass peakClass;
		String chromosomeName="";
		try {
			while ((strLine = br.readLine()) != null){
				if (strLine.contains("Current chromosome")){
					// Removes the label text, ".fa" and tabs to leave the name, then adds "chr" if
					// it is missing.
					chromosomeName = strLine.replaceAll("(Info:    Current chromosome : )|(.fa)|(\t)","");
					if (!chromosomeName.matches("chr.*")){
						chromosomeName = "chr" + chromosomeName;
					}
					// A chromosome named again keeps its first entry and list position, so its
					// later classes merge into it.
					if (!peakAtChro.containsKey(chromosomeName)){
						chromosomes.add(chromosomeName);
						PeaksOnChromosome poc = new PeaksOnChromosome(chromosomeName);
						peakAtChro.put(chromosomeName, poc);
					}
				}
				else {
					if (pattern.matcher(strLine).matches()){
				  	  	matcher = patternClass.matcher(strLine);
				  	  	// the numbers on the line are read by position
				  	  	matcher.find();
				  	  	matcher.find();
				  	  	// The second number is the class, truncated by the cast, so 3.9 gives 3.
				  	  	// The third number is the sample count, and the fifth is the control.
				  	  	classValue = (int) Float.parseFloat(matcher.group(0));
				  	  	matcher.find();
						sampleN = Float.parseFloat(matcher.group(0)); // sample line
				  	  	matcher.find();
				  	  	matcher.find();
				  	  	normalizControlN = Float.parseFloat(matcher.group(0)); // control line
				  	  	// A zero control count becomes 0.1, so no class is stored with zero false
				  	  	// positives.
				  	  	if (normalizControlN == 0){
				  	  		normalizControlN = 0.1f;
				  	  	}
						// Uses the chromosome from the most recent "Current chromosome" line, so
						// Info lines must come after one.
						if (classValue > 0){
							if (!classes.contains(classValue)){
								classes.add(classValue);
							}
							if (!peakAtChro.get(chromosomeName).peakList.containsKey(classValue)){
								peakClass = new PeakClass(classValue,chromosomeName);
								peakAtChro.get(chromosomeName).peakList.put(classValue,peakClass);
							}
							// A repeated Info line for the same class overwrites the earlier
							// counts.
							peakAtChro.get(chromosomeName).peakList.get(classValue).setFalsePositives(normalizControlN);
							peakAtChro.get(chromosomeName).peakList.get(classValue).setNumberWOselection(sampleN);
						}
					}
				}
			}
		  } 
		catch (IOException e) {
			System.err.println ("Error: " + e.getMessage());
		    e.printStackTrace();
		}
		in.close();
	}

	/**
	 * Tries the name as given, then with "chr" removed, then with "chr" added to that. For
	 * example, "2" fails, stays "2", then "chr2" is tried. Returns null if the chromosome or class
	 * is unknown.
	 */
	public PeakClass getPeakClass(String chromosome, int i){
		if (peakAtChro.containsKey(chromosome)) {
			return peakAtChro.get(chromosome).getPeakClass(i);
		}
		else {
			chromosome = chromosome.replace("chr","");
			if (peakAtChro.containsKey(chromosome)) {
				return peakAtChro.get(chromosome).getPeakClass(i);
			}
			else {
				chromosome = "chr" + chromosome;
				if (peakAtChro.containsKey(chromosome)) {
					return peakAtChro.get(chromosome).getPeakClass(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Splits the total evenly over the chromosomes in the map. For example, 10 over 4 chromosomes
	 * gives 2.5 each.
	 */
	public void setTotalNumberOfFalsePositives(double totalMaxNumberOfFalsePositives){
		for (String chromosome : peakAtChro.keySet()){
			peakAtChro.get(chromosome).setNumberOfFalsePositives(totalMaxNumberOfFalsePositives/peakAtChro.size());
		}
	}
	
	public void setSequences(Genome genome) {
		Iterator<String> it = peakAtChro.keySet().iterator();
		String chromosome;
		while(it.hasNext()){
			chromosome = it.next();
			peakAtChro.get(chromosome).setSequences(genome);
		}
	}
	
	/**
	 * Writes class sequences, cut to positions within delta of each peak maximum, until
	 * maxNumberOfPeaks would be exceeded. Returns the number of peaks written.
	 */
	public int createFileWithBestSeqs(File fileWithBestSeqs, int maxNumberOfPeaks, float delta) throws IOException{
		FileWriter fstream = new FileWriter(fileWithBestSeqs);
		BufferedWriter out = new BufferedWriter(fstream);
		int numberSelectedPeaks = 0;
		PeakClass pc;
		Integer classValue = classes.get(classes.size() - 1);
		int numberOfPeaksInThisClass;
		float numberFP;
		for (String chromosome : chromosomes){
			// Every chromosome starts selection from the last class in the list; runPeakSelection
			// reads this.
			peakAtChro.get(chromosome).lastClassIncludedToBest = classValue + 1;
		}
		boolean ifReachedFull = false;
		for (String chromosome : chromosomes){
			for (int i = classes.size() - 1; i >= 0; i--){
				if (!ifReachedFull){
					classValue = classes.get(i);
					// A class that this chromosome lacks in the log is skipped.
					pc = getPeakClass(chromosome, classValue);
					if (pc == null){
						continue;
					}
					numberOfPeaksInThisClass = pc.getSize();
						numberFP = pc.getFalsePositives();
						// A class with more than two false positives ends this chromosome's loop
						// through i = -1, and the next chromosome starts.
						if (numberFP <= 2){
							// A whole class is written or none of it. For example, with max 100
							// and 90 already written, a class of 15 gives 105, sets ifReachedFull,
							// and nothing more is written for any chromosome.
							if (numberSelectedPeaks + numberOfPeaksInThisClass <= maxNumberOfPeaks){
								numberSelectedPeaks += numberOfPeaksInThisClass;
								out.write(pc.getsequencesAsString(delta));
								
							}
							else {
								ifReachedFull = true;
							}
						}
						else {
							i = -1;
						}
				}
			}
		}
		out.close();
		return numberSelectedPeaks;
	}

	public void runPeakSelection(List<Motif> motifs){
		for (PeaksOnChromosome poc : peakAtChro.values()){
			poc.runPeakSelection(motifs);
		}
	}
	
	/**
	 * Writes a header line, then one line per selected peak, class by class from the end of the
	 * list. Returns the count.
	 */
	public int printPeaks(File fileWithSelectedPeaks) throws IOException{
		FileWriter fstream = new FileWriter(fileWithSelectedPeaks);
		BufferedWriter out = new BufferedWriter(fstream);
		int numberSelectedPeaks = 0;
		PeakClass pc;
		Integer classValue = classes.get(classes.size() - 1);
		out.write("Chromosome" + "\t" + "Start"+"\t"+"End"+"\t"+"PeakMaximum"+"\t"+"CoverageScore"+"\t"+"PeakLength"+"\t"+
				"Total P-value" + "\t" + "Motif p-value" + "\t" + "MotifType" + "\n");
		for (int i = classes.size() - 1; i >= 0; i--){
			for (String chromosome : chromosomes){
				classValue = classes.get(i);
				pc = getPeakClass(chromosome, classValue);
				if (pc == null){
					continue;
				}
				// The class's false-positive value is the limit passed to asString. A peak whose
				// FDR is still 1 prints as 0 when this value is below 0.3.
				float fdr = pc.getFalsePositives();
				for (Peak peak : pc.getAllPeaks()){
					if (peak.isSelected()){
						out.write(peak.asString(fdr));
						numberSelectedPeaks++;
					}
				}
			}
		}
		out.close();
		return numberSelectedPeaks;
	}
	
	/**
	 * Matches the exact name only, with no "chr" fallback. The break is needed because removing
	 * from the list inside a for-each loop can throw ConcurrentModificationException on the next
	 * step.
	 */
	public void removePeaksAtChromosome(String chromosomeToDelete){
		peakAtChro.remove(chromosomeToDelete);
		for (String chr : chromosomes){
			if (chr.equals(chromosomeToDelete)){
				chromosomes.remove(chr);
				break;
			}
		}
	}
	
	/**
	 * Writes one track header, then one fixedStep block per selected peak, in the same class and
	 * chromosome order as printPeaks.
	 */
	public void printWigs(File wigFile) throws IOException{
		if (!wigFile.getName().matches(".*gz")){
			System.err.println("output wig file must be gzipped");
			System.exit(1);
		}
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(wigFile))));
		String header = "track type=\"wiggle_0\" name=\"wig\" description=\"wig\" color=50,50,150 yLineMark=0.0" +
					" yLineOnOff=on visibility=2 priority=1 maxHeightPixels=40:40:2\n";
		out.write(header);
		PeakClass pc;
		Integer classValue = classes.get(classes.size() - 1);
		for (int i = classes.size() - 1; i >= 0; i--){
			for (String chromosome : chromosomes){
				classValue = classes.get(i);
				pc = getPeakClass(chromosome, classValue);
				if (pc == null){
					continue;
				}
				for (Peak peak : pc.getAllPeaks()){
					if (peak.isSelected()){
						out.write(peak.getWigAsString());
					}
				}
			}
		}
		out.close();
	}
	
	/**
	 * Every chromosome gets the same value, which runPeakSelection passes on to Optimization.
	 */
	public void setFDR(Float fdr){
		for (String chromosome : peakAtChro.keySet()){
			peakAtChro.get(chromosome).setFDR(fdr);
		}
	}
	
	/**
	 * Uses the same three name forms as getPeakClass and returns null when none matches.
	 */
	public PeaksOnChromosome getPeakAtChro (String chromosome){
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome);
		}
		chromosome = chromosome.replace("chr", "");
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome);
		}
		chromosome = "chr" + chromosome;
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome);
		}
		return null;
	}
	
	/**
	 * Returns the list itself, so a caller's changes alter the chromosomes that later loops walk.
	 */
	public List<String> getAllChromosomes(){
		return chromosomes;
	}
	
	public List<Integer> getValuesOfClasses(){
		return classes;
	}

	/**
	 * Uses the same three name forms; an unknown chromosome changes nothing.
	 */
	public void setTruePeakSequencesAreSet(String chromosome) {
		if (peakAtChro.containsKey(chromosome)){
			peakAtChro.get(chromosome).ifPeakSequencesAreSet = true;
		}
		else {
			chromosome = chromosome.replace("chr", "");
			if (peakAtChro.containsKey(chromosome)){
				peakAtChro.get(chromosome).ifPeakSequencesAreSet = true;
			}
			else {
				chromosome = "chr" + chromosome;
				if (peakAtChro.containsKey(chromosome)){
					peakAtChro.get(chromosome).ifPeakSequencesAreSet = true;
				}
			}
		}
	}
	
	/**
	 * Uses the same three name forms; an unknown chromosome gives false.
	 */
	public boolean isPeakSequencesAreSet (String chromosome){
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome).ifPeakSequencesAreSet;
		}
		chromosome = chromosome.replace("chr", "");
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome).ifPeakSequencesAreSet;
		}
		chromosome = "chr" + chromosome;
		if (peakAtChro.containsKey(chromosome)){
			return peakAtChro.get(chromosome).ifPeakSequencesAreSet;
		}
		return false;
	}

}
