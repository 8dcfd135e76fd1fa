package SytaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genome.Genome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import meme.Motif;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each part of the program on small files: chr1 holds peaks 1 to 7 (7 has no wig block, the blocks of 4 and 5
 * are shorter and longer than their peaks), chr2 holds peak 8 and is not in the genome, chr3 holds
 * no peaks. chr2 and chr3 have only class 4 in the log. Peaks 1, 2, 3 and 5 carry the motif GATTACAG.
 */
public class PipelineTest {
	private static final int[] STARTS = {101, 201, 301, 401, 501, 601, 701, 101};
	private static final float[] HEIGHTS = {4.2f, 3.8f, 3.1f, 2.9f, 2.2f, 1.2f, 4.0f, 4.0f};
	private static final String CLASSES = "Info:\t1\t1\t100\t3\t10\nInfo:\t2\t2\t50\t3\t3\nInfo:\t3\t3\t30\t3\t1\n";
	private static final String MEME = "MOTIF GATTACAG MEME-1\nletter-probability matrix: alength= 4 w= 8 nsites= 4 E= 0\n";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File peaks, log, wig, fasta;
	private String chr1;
	
	@Before
	public void writeInput() throws Exception{
		Random random = new Random(1);
		StringBuilder genome = new StringBuilder();
		for (int i = 0; i < 1000; i++){
			genome.append("ACGT".charAt(random.nextInt(4)));
		}
		StringBuilder peakLines = new StringBuilder();
		Writer wigOut = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(wig = tmp.newFile("wig.gz"))));
		for (int p = 0; p < 8; p++){
			String chrom = p < 7 ? "chr1" : "chr2";
			if (p == 0 || p == 1 || p == 2 || p == 4){
				genome.replace(STARTS[p] + 25, STARTS[p] + 33, "GATTACAG");
			}
			peakLines.append((p + 1) + "\t" + chrom + "\t" + STARTS[p] + "\t" + (STARTS[p] + 59) + "\t" + (STARTS[p] + 30) + "\t" + HEIGHTS[p] + "\n");
			if (p != 6){
				wigOut.write("fixedStep chrom=" + chrom + " start=" + STARTS[p] + " step=1\n");
				for (int i = 0; i < (p == 3 ? 40 : p == 4 ? 100 : 60); i++){
					wigOut.write(Math.max(0.5f, HEIGHTS[p] - Math.abs(i - 30) * 0.25f) + "\n");
				}
			}
		}
		wigOut.close();
		chr1 = genome.toString();
		peaks = write("peaks.txt", peakLines.toString());
		log = write("log.txt", "Info:    Current chromosome : chr1.fa\n" + CLASSES + "Info:\t4\t4\t20\t3\t0.5\n" +
				"Info:    Current chromosome : chr2.fa\nInfo:\t4\t4\t20\t3\t0.5\nInfo:    Current chromosome : chr3.fa\nInfo:\t4\t4\t20\t3\t0.5\n");
		fasta = write("genome.fa", ">chr1 test\n" + chr1.substring(0, 500) + "\n" + chr1.substring(500) + "\n>chr3\nACGT\n");
	}
	
	private File write(String name, String text) throws Exception{
		File file = new File(tmp.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}
	
	/** Loads the files and attaches the genome, dropping chr2 as the start does. */
	private Output load() throws Exception{
		Output output = new Output(peaks, log, wig);
		output.setSequences(new Genome(fasta));
		output.setTruePeakSequencesAreSet("chr1");
		assertFalse(output.isPeakSequencesAreSet("chr2"));
		output.removePeaksAtChromosome("chr2");
		return output;
	}
	
	private List<Motif> motifs() throws Exception{
		StringBuilder rows = new StringBuilder();
		for (char c : "GATTACAG".toCharArray()){
			for (char b : "ACGT".toCharArray()){
				rows.append(b == c ? " 0.97" : " 0.01");
			}
			rows.append("\n");
		}
		return Motif.readMotifs(write("meme.txt", "MEME version 5\n\n" + MEME + rows));
	}
	
	@Test
	public void loadingPutsPeaksIntoClassesWithCoverage() throws Exception{
		Output output = new Output(peaks, log, wig);
		assertEquals(List.of(1, 2, 3, 4), output.getValuesOfClasses());
		// peak 7 has no wig block and is dropped
		List<Peak> class4 = output.getPeakClass("chr1", 4).getAllPeaks();
		assertEquals(2, class4.size());
		assertEquals(201, class4.get(1).getPeakStart());
		assertEquals(3.8f, class4.get(1).getCoverageAt(30), 0);
		assertEquals(3.55f, class4.get(1).getCoverageAt(29), 0);
		assertEquals(2, output.getPeakClass("chr1", 3).getSize());
		assertEquals(0.5f, output.getPeakClass("chr1", 4).getFalsePositives(), 0);
		assertEquals(1, output.getPeakClass("chr2", 4).getSize());
		// the block of peak 4 is shorter than the peak and the block of peak 5 longer
		assertEquals(0, output.getPeakClass("chr1", 3).getAllPeaks().get(1).getCoverageAt(59), 0);
		assertEquals(2.2f, output.getPeakClass("chr1", 2).getAllPeaks().get(0).getCoverageAt(30), 0);
	}
	
	@Test
	public void sequencesComeFromTheGenome() throws Exception{
		Output output = load();
		assertEquals(List.of("chr1", "chr3"), output.getAllChromosomes());
		assertEquals(chr1.substring(100, 160), output.getPeakClass("chr1", 4).getAllPeaks().get(0).getSequence());
	}
	
	@Test
	public void bestPeaksTakeWholeClassesWithFewFalsePositives() throws Exception{
		Output output = load();
		File best = tmp.newFile("best.fa");
		// classes 4 and 3, not class 2 with 3 false positives; the delta keeps 21 bases around the maximum
		assertEquals(4, output.createFileWithBestSeqs(best, 10, 2.6f));
		String fa = Files.readString(best.toPath());
		assertTrue(fa.startsWith(">chr1:101-160\n" + chr1.substring(120, 141) + "\n>chr1:201-260\n"));
		assertTrue(fa.contains(">chr1:401-460\n") && !fa.contains(">chr1:501-560\n"));
		// class 3 would pass the cap of 3 peaks
		assertEquals(2, output.createFileWithBestSeqs(best, 3, 2.6f));
	}
	
	@Test
	public void motifsAreReadAndScoreSequences() throws Exception{
		List<Motif> motifs = motifs();
		assertEquals(1, motifs.size());
		Motif motif = motifs.get(0);
		assertEquals("GATTACAG", motif.getID());
		double with = motif.getPval(chr1.substring(100, 160));
		double without = motif.getPval(chr1.substring(400, 460));
		assertTrue(with < 0.002 && without > 100 * with);
		// the reverse strand, lower case and a window with N
		assertEquals(with, motif.getPval("N" + chr1.substring(100, 160).replace("GATTACAG", "ctgtaatc")), 1e-12);
		assertEquals(1, motif.getPval("GATTACA"), 0);
	}
	
	@Test
	public void selectionKeepsFdrAndBudgetAndIsPrinted() throws Exception{
		Output output = load();
		output.createFileWithBestSeqs(tmp.newFile("best.fa"), 10, 2.6f);
		// split over chr1 and chr3
		output.setTotalNumberOfFalsePositives(0.01);
		output.setFDR(0.05f);
		output.runPeakSelection(motifs());
		// peak 4 lacks the motif, peak 5 in class 2 would pass the budget
		File table = tmp.newFile("selected.txt");
		assertEquals(3, output.printPeaks(table));
		List<String> lines = Files.readAllLines(table.toPath());
		assertTrue(lines.get(0).startsWith("Chromosome\tStart"));
		List<String> starts = new ArrayList<String>();
		for (String line : lines.subList(1, 4)){
			String[] fields = line.split("\t");
			starts.add(fields[1]);
			assertEquals("GATTACAG", fields[8]);
			assertTrue(Float.parseFloat(fields[6]) < 0.05);
		}
		assertEquals(List.of("101", "201", "301"), starts);
		File wigOut = new File(tmp.getRoot(), "selected.wig.gz");
		output.printWigs(wigOut);
		String wigText = new String(new GZIPInputStream(new FileInputStream(wigOut)).readAllBytes());
		assertEquals(4, wigText.split("fixedStep").length);
		assertTrue(wigText.contains("fixedStep chrom=chr1 start=301 step=1\n0.5\n"));
	}
	
	/** Runs the start in a child Java process, the way a user runs it, and returns what it printed and its exit code. */
	private String start(String path, String... args) throws Exception{
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "SytaLio.Main"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", path);
		Process process = builder.start();
		String said = new String(process.getInputStream().readAllBytes());
		return said + "exit " + process.waitFor();
	}
	
	private String[] args(){
		return new String[] {peaks.getPath(), log.getPath(), wig.getPath(), fasta.getPath(), tmp.getRoot() + "/out", "10", "0.05", "10", "2.6"};
	}
	
	@Test
	public void startRunsThePipelineWithTheMemeStandIn() throws Exception{
		String said = start(new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"), args());
		assertTrue(said, said.contains("chr2 is not in the genome") && said.endsWith("exit 0"));
		File out = new File(tmp.getRoot(), "out");
		assertTrue(Files.readString(new File(out, "meme.txt").toPath()).startsWith("MOTIF CTGTAATC MEME-1\n"));
		String table = Files.readString(new File(out, "selectedPeaks.txt").toPath());
		// the peaks that carry the motif, and not peaks 4 and 6
		assertEquals(5, table.split("\n").length);
		for (int start : new int[] {101, 201, 301, 501}){
			assertTrue(table, table.contains("chr1\t" + start + "\t"));
		}
		assertTrue(new File(out, "selectedPeaks.wig.gz").length() > 0);
	}
	
	@Test
	public void startStopsOnWrongInput() throws Exception{
		String path = new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH");
		String said = start(path, "peaks.txt");
		assertTrue(said, said.startsWith("Usage: ") && said.endsWith("exit 1"));
		String[] args = args();
		args[2] = write("wig.txt", "").getPath();
		assertTrue(start(path, args).endsWith("wig file must be gzipped\nexit 1"));
		// peak 1 is in class 4, which chr1 of this log lacks
		args = args();
		args[1] = write("short.txt", "Info:    Current chromosome : chr1.fa\n" + CLASSES + "Info:    Current chromosome : chr2.fa\n" +
				CLASSES + "Info:\t4\t4\t20\t3\t0.5\n").getPath();
		assertTrue(start(path, args).endsWith("Error in Log file\nexit 1"));
		said = start(tmp.getRoot().getPath(), args());
		assertTrue(said, said.contains("MEME failed") && said.endsWith("exit 1"));
	}
}
