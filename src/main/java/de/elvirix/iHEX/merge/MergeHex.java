/*
 * Concatenates Intel HEX files into one output: each input is copied line by line up to its
 * end-of-file record, and one end-of-file record closes the output. main checks for at least two
 * inputs plus an output path, then process checks that every input exists, opens the output and
 * calls copyUntilEOF for each input in order. Between inputs, process parses the next file's first
 * line and only prints that record.
 */
package de.elvirix.iHEX.merge;

import de.elvirix.iHEX.HexFileRecord;
import de.elvirix.iHEX.myHexFileParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/* --------------------------------------------------------------------------- 
 * Usage Example:  
 * MergeHex input1.hex input2.hex outputall.hex
 *--------------------------------------------------------------------------- */
public class MergeHex {
	private File[] inFiles;
	private File outFile;
	private final static String EOF= ":00000001FF";
	
	
	public static void main(String[] args) {
		if(args.length < 3) {
			printUsage();
			System.exit(0);
		}
		
		MergeHex merge = new MergeHex();
		int result = merge.process(args); 
		
		System.out.println("Done.");
		System.exit(result);
	}
	
	private int process(String[] args) {
		int result;
				
		// Every argument except the last is an input; the last one names the output.
		inFiles = new File[args.length-1];
		for(int i=0; i<args.length-1; i++){
			inFiles[i] = new File(args[i]);
			if(!inFiles[i].exists()){
				System.err.println("File " + args[i] + " not found.");
				return -1;
			}
		}
		
		outFile = new File(args[args.length -1]); 
		
		// The writer is closed on every way out, so what was merged reaches the file.
		try (BufferedWriter fw = new BufferedWriter(new FileWriter(outFile))) {
			for(int i=0;i<inFiles.length;i++){
				// copyUntilEOF returns -1 both on a read error and when it copied no line (an
				// empty input, or one starting with the EOF record), and either case stops the
				// merge.
				result = copyUntilEOF(inFiles[i],fw);
				if(result < 0)
					return result;
				
				if(i < inFiles.length-1){
					BufferedReader rd = new BufferedReader(new FileReader(inFiles[i+1]));
					String Line = rd.readLine();
					rd.close();
					
					HexFileRecord hexRec = myHexFileParser.getRecordFromLine(Line);
					System.out.println(hexRec.toString()); 
					
				}
			}
			// Write EOF at the end...
			fw.write(EOF);
			fw.write("\r\n");
			fw.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
		
	}
	
	private int copyUntilEOF(File inFile, BufferedWriter outWriter){
		BufferedReader br;
		int lastIndex = -1;
		try {
			br = new BufferedReader(new FileReader(inFile));
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			return -1;
		}
		
		try {
			String line;
			while ((line= br.readLine()) != null) {
				// Reading stops at the first line holding the EOF record, so anything after it is
				// dropped, and each copied line gets a CRLF ending whatever the input used.
				if(line.contains(EOF))
					break;
				
				// else write line to output
				outWriter.write(line + "\r\n");
				lastIndex++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		finally{
			try{
				outWriter.flush();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// lastIndex is the number of copied lines minus one, so three copied lines give 2.
		return lastIndex ;
	}
	
	private static void printUsage(){
		System.out.println("Hex-File Merge Usage:");
		System.out.println();
		System.out.println("<input file 1> <input file 2> [... <input file n>] <output file>");


	}
}
