package SytaLio;

/**
 * One peak region with its coordinates, coverage per base, DNA sequence and selection results.
 */
public class Peak {
	private float maxht; // maximum of the coverage of the peak
	private String chromosome; // the chromosome that has the streak
	private int peakStart; // the start position of the streak
	private int peakEnd; // the end position of the streak
	private int peakMaxPos; // position of the peak of the streak
	private float[] coverageHeights; // all values of the coverage along the peak
	private String sequence; // The DNA letters sequence
	private int sequenceLength; // The length of the DNA letters sequence
	private boolean isSelected; //if the peak is a selected peak
	private float fdr; // peak FDR
	private float motifPval; // smallest motif p-value
	private String bestMotifID; // The ID of the most significant motif
	private boolean isWigSet; // if wig is set
	
	
	public Peak (float  maxht, // maximum of the coverage of the peak
			String chromosome, // the chromosome that has the streak
			int peakStart, // the start position of the streak
			int peakEnd, // the end position of the streak
			float[] coverageHeights, // all values of the coverage along the peak
			int peakMaxPos) 
	{
		this.maxht = maxht;
		this.chromosome = chromosome;
		this.peakStart = peakStart;
		this.coverageHeights = coverageHeights;
		// Wig state follows whether coverage values were given.
		isWigSet = true;
		if (coverageHeights == null){
			isWigSet = false;
		}
		// The length includes both ends, so start 100 and end 149 give 50.
		this.sequenceLength = peakEnd - peakStart + 1;
		this.peakEnd = peakEnd;
		this.peakMaxPos = peakMaxPos;
		isSelected = false;
		// FDR and motif p-value start at 1. asString treats an FDR of 1 as not yet computed.
		fdr = 1;
		motifPval = 1;
		bestMotifID = "N/A";
	}
	
	/**
	 * Initialize a new peak without wig heights.
	 */
	public Peak (float  maxht, // maximum of the coverage of the peak
			String chromosome, // the chromosome that has the streak
			int peakStart, // the start position of the streak
			int peakEnd, // the end position of the streak
			int peakMaxPos) 
	{
		this.maxht = maxht;
		this.chromosome = chromosome;
		this.peakStart = peakStart;
		this.peakMaxPos = peakMaxPos;
		this.sequenceLength = peakEnd - peakStart + 1;
		this.peakEnd = peakEnd;
		this.coverageHeights = null;
		isWigSet = false;
		isSelected = false;
		fdr = 1;
		motifPval = 1;
		bestMotifID = "N/A";
	}
	
	public void selectPeak(){
		isSelected = true;
	}
	
	/**
	 * This peak has wig file
	 */
	public void setWig(){
		isWigSet = true;
	}
	
	/**
	 * Set FDR for this peak
	 * @param fdr real fdr
	 */
	public void setFDR(float fdr){
		this.fdr = fdr;
	}
	
	/**
	 * @return true if wig file is set for this peak
	 */
	public boolean ifWigSet(){
		return isWigSet;
	}
	
	/**
	 * Set motif p-value
	 */
	public void setMotifPval(float motifPval){
		this.motifPval = motifPval;
	}
	
	/**
	 * Set the motif id that has most significant P-value
	 * @param motifID
	 */
	public void setBestMotifID(String motifID){
		this.bestMotifID = motifID;
	}
	
	/**
	 * @return peak FDR
	 */
	public float getFDR(){
		return fdr;
	}

	
	/**
	 * @return motif p-value
	 */
	public float getMotifPval(){
		return motifPval;
	}
	
	/**
	 * @return true if peak is selected by peak selection algorithm
	 */
	public boolean isSelected(){
		return isSelected;
	}
	
	/**
	 * Sets the peak sequence
	 */
	public void setSequence(String s){
		sequence = s;
	}
	
	/**
	 * @return Returns the peak sequence
	 */
	public String getSequence(){
		return sequence;
	}
	
	
	/**
	 * Returns the sequence
	 * @param delta
	 * @return The sequence as string with nucleotides defined by delta
	 */
	public String getSequence(float delta)
	{
		String s = "";
		// Keeps the bases whose coverage is within delta of the maximum. For example, maxht 10 and
		// delta 3 keep positions with coverage of 7 or more. Both the sequence and the coverage
		// must hold at least sequenceLength entries.
		float threshold = maxht - delta;
		for(int i=0; i < sequenceLength; i ++)
		{
			if ( coverageHeights[i] >= threshold ){
				s += sequence.charAt(i);
			}
		}
		return s;
	}
	
	/**
	 * @return sequence length
	 */
	public int getSequenceLength(){
		return sequenceLength;
	}
	
	/**
	 * Returns sequence taking into account the differences in the wig.
	 * Choose the sequence positions that are set by the delta.
	 * @param delta
	 * @return String
	 */
	public String getStringGivenDelta(float delta){
		// Uses the same selection rule as getSequence(float).
		String s = "";
		    	for(int i=0; i < sequenceLength;i++)
				{
					if ( coverageHeights[i] >= maxht - delta )
					{
						s += sequence.charAt(i);
					}
				}
		return s;
	}

	public String getChromosome() {
		return chromosome;
	}
	
	public int getPeakStart() {
		return peakStart;
	}
	
	public float getCoverageAt(int i) throws Exception{
		if (i < sequenceLength){
			return coverageHeights[i];
		}
		throw new Exception("Error: trying to get the coverage at " + i + " while the peak sequence length is " + sequenceLength);
	}
	
	public float[] getCoverage(){
		return coverageHeights;
	}

	public float getMaxht() {
		return maxht;
	}
	
	public void setCoverage(float[] heights){
		// Stores the given array itself, so later writes to it change this peak's coverage.
		coverageHeights = heights;
	}
	
	/**
	 * @return peak end coordinate
	 */
	public int getPeakEnd()
	{
		return peakEnd;
	}
	
	/**
	 * @return position of the peak maximum
	 */
	public int getPeakMaxPos()
	{
		return peakMaxPos;
	}
	
	/**
	 * @return the peak as a tab-separated line
	 */
	public String asString(float fdrLimit)
	{
		// An FDR still at its default is printed as 0 when the limit is below 0.3. The field
		// itself is changed, so later calls also print 0.
		if (fdr == 1 && fdrLimit < 0.3){
			fdr = 0;
		}
		return chromosome + "\t" + peakStart + "\t" + peakEnd  + "\t" + peakMaxPos + "\t" + maxht + "\t" + sequenceLength + "\t" +fdr + "\t" + motifPval + "\t" + bestMotifID + "\n";
	}
	
	/**
	 * @return the peak coverage in fixedStep wig format
	 */
	public String getWigAsString()
	{
		// Adds a "chr" prefix to the stored name if it is missing. The output is a fixedStep
		// header followed by one value per line.
		if (!chromosome.contains("chr")){
			chromosome = "chr" + chromosome;
		}
		String toAdd = "fixedStep chrom=" + chromosome + " start=" + peakStart + " step=1\n";
		for (float h : coverageHeights){
			toAdd += h + "\n";
		}
		return toAdd;
	}
	
}
