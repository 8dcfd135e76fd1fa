package genome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * A genome read from a FASTA file, one sequence a chromosome.
 */
public class Genome {
	private HashMap<String,String> sequences;
	
	/**
	 * Reads all records. A record is named by the first word after '>', with ".fa" removed and
	 * "chr" put in front when missing, as Output names chromosomes.
	 */
	public Genome(File fasta) throws IOException{
		sequences = new HashMap<String,String>();
		BufferedReader br = new BufferedReader(new FileReader(fasta));
		String strLine, name = null;
		StringBuilder seq = new StringBuilder();
		while ((strLine = br.readLine()) != null){
			if (strLine.startsWith(">")){
				if (name != null){
					sequences.put(name, seq.toString());
				}
				name = strLine.substring(1).trim().split("\\s+")[0].replaceAll(".fa","");
				if (!name.matches("chr.*")){
					name = "chr" + name;
				}
				seq = new StringBuilder();
			}
			else {
				seq.append(strLine.trim());
			}
		}
		if (name != null){
			sequences.put(name, seq.toString());
		}
		br.close();
	}
	
	public boolean hasChromosome(String chromosome){
		return sequences.containsKey(chromosome);
	}
	
	/**
	 * @return the bases start..end, 1-based with both ends included, or null when the genome lacks the chromosome
	 */
	public String getSequence(String chromosome, int start, int end){
		String seq = sequences.get(chromosome);
		if (seq == null){
			return null;
		}
		return seq.substring(start - 1, end);
	}
}
