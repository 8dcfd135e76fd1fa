package meme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A motif that MEME found, as a letter-probability matrix over A, C, G and T.
 */
public class Motif {
	private static final String LETTERS = "ACGT";
	private static final double PSEUDOCOUNT = 0.01; // keeps zero probabilities finite
	private static final double GRID = 100; // score steps per bit
	private String id;
	private int[][] scores; // rounded log-odds score of each letter at each motif position
	private int minScore; // lowest score a window can get
	private double[] tail; // tail[s] is the probability that a random window scores at least minScore + s
	
	public Motif(String id, double[][] probabilities){
		this.id = id;
		int w = probabilities.length;
		scores = new int[w][4];
		// The exact distribution of window scores under a uniform background, summed column by column
		double[] dist = {1};
		minScore = 0;
		for (int j = 0; j < w; j++){
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (int b = 0; b < 4; b++){
				double p = (probabilities[j][b] + PSEUDOCOUNT) / (1 + 4 * PSEUDOCOUNT);
				scores[j][b] = (int) Math.round(GRID * Math.log(p / 0.25) / Math.log(2));
				min = Math.min(min, scores[j][b]);
				max = Math.max(max, scores[j][b]);
			}
			double[] next = new double[dist.length + max - min];
			for (int s = 0; s < dist.length; s++){
				for (int b = 0; b < 4; b++){
					next[s + scores[j][b] - min] += dist[s] / 4;
				}
			}
			dist = next;
			minScore += min;
		}
		tail = new double[dist.length];
		double sum = 0;
		for (int s = dist.length - 1; s >= 0; s--){
			sum += dist[s];
			tail[s] = sum;
		}
	}
	
	/**
	 * Reads the motifs of MEME's text output: a line starting with MOTIF gives the ID, and the
	 * letter-probability matrix line after it is followed by w rows of A, C, G, T probabilities.
	 */
	public static List<Motif> readMotifs(File memeOutput) throws IOException{
		List<Motif> motifs = new ArrayList<Motif>();
		BufferedReader br = new BufferedReader(new FileReader(memeOutput));
		Pattern pattern = Pattern.compile("letter-probability matrix:.*\\sw=\\s*(\\d+)");
		Matcher matcher;
		String strLine, id = null;
		while ((strLine = br.readLine()) != null){
			matcher = pattern.matcher(strLine);
			if (strLine.startsWith("MOTIF")){
				id = strLine.trim().split("\\s+")[1];
			}
			else if (id != null && matcher.find()){
				double[][] probabilities = new double[Integer.parseInt(matcher.group(1))][4];
				for (int j = 0; j < probabilities.length; j++){
					String[] values = br.readLine().trim().split("\\s+");
					for (int b = 0; b < 4; b++){
						probabilities[j][b] = Double.parseDouble(values[b]);
					}
				}
				motifs.add(new Motif(id, probabilities));
				id = null;
			}
		}
		br.close();
		return motifs;
	}
	
	public String getID(){
		return id;
	}
	
	/**
	 * The best window on both strands gives the site p-value; the sequence p-value is
	 * 1 - (1 - site p-value)^(windows scanned). Windows with letters other than ACGT are not scanned.
	 * @return 1 when no window is scanned
	 */
	public double getPval(String sequence){
		String seq = sequence.toUpperCase();
		int w = scores.length;
		int best = Integer.MIN_VALUE;
		int windows = 0;
		for (int start = 0; start + w <= seq.length(); start++){
			String window = seq.substring(start, start + w);
			if (!window.matches("[ACGT]+")){
				continue;
			}
			int forward = 0, reverse = 0;
			for (int j = 0; j < w; j++){
				forward += scores[j][LETTERS.indexOf(window.charAt(j))];
				reverse += scores[j][3 - LETTERS.indexOf(window.charAt(w - 1 - j))];
			}
			best = Math.max(best, Math.max(forward, reverse));
			windows += 2;
		}
		if (windows == 0){
			return 1;
		}
		return -Math.expm1(windows * Math.log1p(-tail[best - minScore]));
	}
}
