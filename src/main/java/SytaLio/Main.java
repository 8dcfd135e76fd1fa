/*
 * Runs the whole pipeline from the command line: it checks for nine arguments, loads peaks, log
 * and wig into an Output, attaches genome sequences and drops chromosomes whose sequences are not
 * set. It then writes the best peaks as FASTA, runs the external meme program on them and reads
 * its motifs. Peaks are selected under the false-positive budget and FDR, then printed as a table
 * and a gzipped wig. Selection needs both sequences and motifs, so the steps must run in this
 * order.
 */
package SytaLio;

import genome.Genome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import meme.Motif;

/**
 * The start: loads the peak caller's results, attaches the genome, finds motifs in the best peaks
 * with MEME and writes the peaks that the selection keeps.
 */
public class Main {
	
	public static void main(String[] args) throws Exception{
		if (args.length != 9){
			System.err.println("Usage: java -jar sytalio.jar <peakFile> <logFile> <wigFile.gz> <genome.fa> <outputFolder>" +
					" <numberOfFalsePositives> <fdr> <maxNumberOfBestPeaks> <delta>");
			System.exit(1);
		}
		File outputFolder = new File(args[4]);
		outputFolder.mkdirs();
		Output output = new Output(new File(args[0]), new File(args[1]), new File(args[2]));
		
		Genome genome = new Genome(new File(args[3]));
		output.setSequences(genome);
		// Iterating over a copy keeps the loop unaffected when a chromosome is removed inside it.
		for (String chromosome : new ArrayList<String>(output.getAllChromosomes())){
			if (genome.hasChromosome(chromosome)){
				output.setTruePeakSequencesAreSet(chromosome);
			}
			if (!output.isPeakSequencesAreSet(chromosome)){
				System.out.println(chromosome + " is not in the genome, its peaks are dropped");
				output.removePeaksAtChromosome(chromosome);
			}
		}
		
		File bestPeaks = new File(outputFolder, "bestPeaks.fa");
		// args[7] caps the number of best peaks and args[8] is the delta that cuts each written
		// sequence.
		int numberOfBestPeaks = output.createFileWithBestSeqs(bestPeaks, Integer.parseInt(args[7]), Float.parseFloat(args[8]));
		System.out.println(numberOfBestPeaks + " best peaks written to " + bestPeaks);
		
		File memeOutput = new File(outputFolder, "meme.txt");
		int exitCode;
		try {
			// meme searches both strands for up to three motifs; its text output goes to meme.txt.
			exitCode = new ProcessBuilder("meme", bestPeaks.getPath(), "-dna", "-revcomp", "-text", "-nostatus", "-nmotifs", "3")
					.redirectOutput(memeOutput).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
		} catch (IOException e) {
			// A missing meme executable lands here and is counted as exit code 1, so it takes the
			// same failure path as a failed run.
			System.err.println("Error: " + e.getMessage());
			exitCode = 1;
		}
		if (exitCode != 0){
			System.err.println("MEME failed, no motifs were found");
			System.exit(1);
		}
		List<Motif> motifs = Motif.readMotifs(memeOutput);
		System.out.println(motifs.size() + " motifs read from " + memeOutput);
		
		// Both limits must be set before runPeakSelection uses them.
		output.setTotalNumberOfFalsePositives(Double.parseDouble(args[5]));
		output.setFDR(Float.parseFloat(args[6]));
		output.runPeakSelection(motifs);
		File selectedPeaks = new File(outputFolder, "selectedPeaks.txt");
		int numberSelectedPeaks = output.printPeaks(selectedPeaks);
		output.printWigs(new File(outputFolder, "selectedPeaks.wig.gz"));
		System.out.println(numberSelectedPeaks + " peaks selected, written to " + selectedPeaks);
	}
}
