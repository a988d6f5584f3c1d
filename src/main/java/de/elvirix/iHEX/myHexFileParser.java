/*
 * Reads an Intel HEX text file line by line and turns its records into summaries, binary output
 * and per-sector groupings for an LPC2367 flash layout. Each of the reading methods opens its own
 * reader on the stored file, so they need no call order, though getBinFileInfo calls getFileInfo
 * when given no info. getFileInfo collects record counts and the flash sectors touched;
 * getBinFileInfo lists data records with absolute addresses, which the linearity check, the usage
 * printout and the two assignment methods take together with that info. Type 2 records set a
 * segment offset (segment times 16) that is added to later data addresses. Two static helpers
 * parse a single line and append a checksum to a line.
 */
package de.elvirix.iHEX;

import com.ibm.awb.misc.Hexadecimal;

import de.elvirix.device.nxp.FlashSector;
import de.elvirix.device.nxp.LPC2367;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

/**
 * Holds only the source file; every parse keeps its state in locals, so one instance can be reused
 * across calls on the same file.
 */
public class myHexFileParser {
    /**
     * Sizes the scratch arrays that parseFile and covertToBin allocate and zero, 2048 bytes each.
     */
    public static final int MAX_CODE_LENGTH  = 1024*2;
    /**
     * Every field of a record line is parsed as base-16 text.
     */
    public static final int RADIX            = 16;
    /**
     * Only the data type is compared by this constant; type 2 is tested by its literal value.
     */
    public static final byte DATA_RECORD     = 0;
    public static final byte EOF_RECORD      = 1;
        
    private static boolean DEBUG         = false; 
    private File hexFile;
    
    static {
      // Any value of the DEBUG system property, even an empty one, turns on console tracing for
      // all instances, e.g. launching with -DDEBUG.
      if (System.getProperty("DEBUG") != null) {
         DEBUG = true;
      }
    }
    
    /**
     * The file is only stored; a missing file surfaces as FileNotFoundException when a parse
     * method opens its reader.
     */
    public myHexFileParser(File file) throws FileNotFoundException {
        if (file == null) {
          throw new NullPointerException("File is null");
        }
        this.hexFile = file;
    }
    
    /**
     * Decodes every line but keeps nothing across records except the type-0 length total, which is
     * only printed; data is reallocated per line, so the returned array is the payload of the
     * final line, and null for an empty file.
     */
    public  byte[] parseFile() throws IOException {
        String      record          = "";
        byte        dataLength      = 0;
        short       address         = 0;
        short       maxAddress      = 0;
        byte        recordType      = 0;
        byte[]      data            = null;
        byte[]      hexVals         = null;
        int         sum             = 0;
        byte        computedChecksum = 0; 
        byte        checksum        = 0;
        int         recordLength    = 0;
        int         i = 0, j = 0, k = 0, l = 0;
        int         dataEnd         = 0;
        int         recordNum       = 0;
        byte[]      code             = new byte[MAX_CODE_LENGTH];
        byte[]      markers          = new byte[MAX_CODE_LENGTH];
        
        BufferedReader br       =   new BufferedReader(new FileReader(hexFile));
        int dataLengthSum = 0;
        // reset markers array
        Arrays.fill(markers, (byte)0);
            
        while ((record = br.readLine()) != null) {
            recordNum++;
            
            if (DEBUG) {
              System.out.println("\n********************Record " + recordNum);
            }

            recordLength = record.length();
            if (DEBUG) { 
              System.out.println("Record Len: " + recordLength);
            }
            // Half the line length gives one slot per hex pair; the leading colon makes the length
            // odd and the division rounds down, e.g. 21 characters give 10 slots for the 10 pairs
            // after the colon.
            hexVals = new byte[recordLength/2];
            
            //Get data length
            dataLength = (byte)Integer.parseInt(record.substring(1, 3), RADIX);
            if (DEBUG) {
              System.out.println("Data Length: " + dataLength);
            }
            data = new byte[dataLength];

            //Get address
            address = (short)Integer.parseInt(record.substring(3, 7), RADIX);
            if (DEBUG) {
              System.out.println("Address: 0x"+String.format("%1$02X ", address));
            }
            //Get record type
            recordType = (byte)Integer.parseInt(record.substring(7, 9), RADIX);
            if (DEBUG) {
              System.out.println("Record Type " + recordType);
            }
            
            if ( recordType == DATA_RECORD ) {
              dataLengthSum+=dataLength;
            }
            
            //Get data
            dataEnd = 9+2*dataLength;
            for (j=9,k=0,l=address;j<dataEnd;j+=2,k++,l++) {
                data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
            }
            //Sum up the record bytes (checksum is not verified here)
            for (j=1,k=0,sum=0;j<recordLength-2;j+=2,k++) {
                hexVals[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
                sum += hexVals[k];
            }
        }
        br.close();
        
        if (DEBUG) {
          System.out.println("Data Length Sum: " + dataLengthSum);
        }
        
        return data;
    }
    
    /**
     * Reads the whole file, counting data and type-2 records and registering the LPC2367 flash
     * sector that holds each data record's absolute address; it validates each line's checksum and
     * stops at the first mismatch with IllegalArgumentException naming the 1-based record number.
     */
    public  HexFileInfo getFileInfo() throws IOException {
        String      record          = "";
        byte        dataLength      = 0;
        byte        lastDataLength  = 0;
        short       address         = 0;
        int         iAddress        = 0;
        int         iAddressOffset  = 0;
        int         currAddress     = 0;
        int         lastAddress     = 0;
        byte        recordType      = 0;
        byte        lastRecordType  = 0;
        byte[]      data            = null;
        byte[]      hexVals         = null;
        int         sum             = 0;
        byte        computedChecksum = 0; 
        byte        checksum        = 0;
        int         recordLength    = 0;
        int         i = 0, j = 0, k = 0, l = 0;
        int         dataEnd         = 0;
        int         recordNum       = 0;
        HexFileInfo hexInfo         = new HexFileInfo();
        
        // Created here, so the sector list starts empty on every call.
        hexInfo.SectorsUsed = new Vector<FlashSector>(28);
        
        int dataLengthSum = 0;
        BufferedReader br       =   new BufferedReader(new FileReader(hexFile));
            
        while ((record = br.readLine()) != null) {
            lastDataLength  =   dataLength; 
            recordNum++;
            recordLength = record.length();
            hexVals = new byte[recordLength/2];
            
            //Get data length
            dataLength = (byte)Integer.parseInt(record.substring(1, 3), RADIX);
            data = new byte[dataLength];
            
            //Get address
            iAddress = Integer.parseInt(record.substring(3, 7), RADIX);
            address = (short)iAddress;

            lastRecordType = recordType;
            recordType = (byte)Integer.parseInt(record.substring(7, 9), RADIX);

            // Traces only record types other than data and segment address, such as the
            // end-of-file record.
            if ( recordType != 0 && recordType != 2 ) {
              if (DEBUG) {
                  System.out.println("\n**** Record " + recordNum + " ****");
              }
              if (DEBUG) { 
                  System.out.println("Record Len: " + recordLength);
              }
              if (DEBUG) {
                System.out.println("Data Length: " + dataLength);
              }
              if (DEBUG) {
                System.out.println("Address: 0x"+String.format("%1$02X ", address));
             }
             if (DEBUG) {
                System.out.println("Record Type " + recordType);
              }
            }
            
            //Get data
            dataEnd = 9+2*dataLength;
            for (j=9,k=0,l=address;j<dataEnd;j+=2,k++,l++) {
                data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
            }
            
            // A type-2 payload is a big-endian segment; multiplying by 16 gives the base for later
            // data addresses, e.g. bytes 10 00 give segment 0x1000 and offset 0x10000. It needs at
            // least two payload bytes, otherwise data[1] throws ArrayIndexOutOfBoundsException.
            if (recordType == 2) {
              hexInfo.AddressRecordCount++;
              int segment = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
              iAddressOffset = segment*0x10;
            }
            
            if ( recordType == DATA_RECORD ) {
              dataLengthSum+=dataLength;
              // The sector is looked up from offset plus record address, so a type-2 record must
              // precede the data it relocates; its offset stays in force until the next type-2
              // record.
              hexInfo.addSectorToCollection(LPC2367.getFlashSector(iAddressOffset+iAddress));
              hexInfo.DataRecordCount++;
            }
            //Compute/consume checksum
            for (j=1,k=0,sum=0;j<recordLength-2;j+=2,k++) {
                hexVals[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
                sum += hexVals[k];
            }
            
            // The computed byte comes from the signed sum of the record's bytes and is compared
            // with the trailing hex pair; the reader is closed before throwing so the file handle
            // is released.
            computedChecksum = (byte)((sum%256) * 0xFF);
            
            checksum = (byte)Integer.parseInt(record.substring(recordLength-2, recordLength), RADIX);
            if ( (computedChecksum != checksum) ) {
              br.close();
              throw new IllegalArgumentException("invalid checksum in record "+ recordNum); 
            }
        }
        br.close();

        if (DEBUG) {
            System.out.println("");
        }
        
        if (DEBUG) {
          System.out.println("******* end of file ********");
        }
        
        if (DEBUG) {
            System.out.println("Data Length Sum: " + dataLengthSum);
        }
        
        if (DEBUG) {
            System.out.println("Last Offset: 0x" + String.format("%1$08X ", iAddressOffset));
        }
        
        return hexInfo;
    }

    /**
     * Writes the payloads of type-0 records to BinFile back to back in file order, with no padding
     * for address gaps, so a byte's output position matches its load address only for contiguous
     * input. FileOutputStream creates or truncates the target.
     */
    public void covertToBin(File BinFile) throws IOException , NullPointerException{
        String      record          = "";
        byte        dataLength      = 0;
        short       address         = 0;
        int         iAddress        = 0;
        int         iAddressOffset  = 0;
        byte        recordType      = 0;
        byte[]      data            = null;
        byte[]      hexVals         = null;
        int         sum             = 0;
        byte        computedChecksum = 0; 
        byte        checksum        = 0;
        int         recordLength    = 0;
        int         i = 0, j = 0, k = 0, l = 0;
        int         dataEnd         = 0;
        int         recordNum       = 0;
        byte[]      markers          = new byte[MAX_CODE_LENGTH];
        HexFileInfo hexInfo         = new HexFileInfo();
        
        hexInfo.SectorsUsed = new Vector<FlashSector>(28);
        // Checked before any stream is opened, so a null target leaves no reader open and no
        // output file behind.
        if ( BinFile == null) {
          throw new NullPointerException("File is null");
        }
        BufferedReader br       =   new BufferedReader(new FileReader(hexFile));
        FileOutputStream binOut = new FileOutputStream(BinFile);
        BufferedOutputStream bf = new BufferedOutputStream(binOut);
        int dataLengthSum = 0;
        
        // reset markers array
        Arrays.fill(markers, (byte)0);
            
        while ((record = br.readLine()) != null) {
            recordNum++;

            recordLength = record.length();
            hexVals = new byte[recordLength/2];
            
            //Get data length
            dataLength = (byte)Integer.parseInt(record.substring(1, 3), RADIX);
            data = new byte[dataLength];
            
            //Get address
            iAddress = Integer.parseInt(record.substring(3, 7), RADIX);
            address = (short)iAddress;

            //Get record type
            recordType = (byte)Integer.parseInt(record.substring(7, 9), RADIX);
            
            // Only non-data records are traced, keeping the log short for files made mostly of
            // data lines.
            if ( recordType != 0 ) {
              if (DEBUG) {
                  System.out.println("\n**** Record " + recordNum + " ****");
              }
              if (DEBUG) { 
                  System.out.println("Record Len: " + recordLength);
              }
              if (DEBUG) {
                System.out.println("Data Length: " + dataLength);
              }
              if (DEBUG) {
                System.out.println("Address: 0x"+String.format("%1$02X ", address));
             }
             if (DEBUG) {
                System.out.println("Record Type " + recordType);
             }
            }

            if ( recordType == DATA_RECORD ) {
              dataLengthSum+=dataLength;
              // Uses the offset from the most recent type-2 record; before any such record the
              // offset is zero.
              hexInfo.addSectorToCollection(LPC2367.getFlashSector(iAddressOffset+iAddress));
              hexInfo.DataRecordCount++;
            
              //Get data
              dataEnd = 9+2*dataLength;
              for (j=9,k=0;j<dataEnd;j+=2,k++) {
                  data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
              }   
              // The whole array is written, so the record's count field sets how many bytes each
              // data line adds to the output.
              bf.write(data);
            }  
            // Updates the offset for the following data records only; nothing is written for
            // type-2 lines.
            if (recordType == 2) {
              hexInfo.AddressRecordCount++;
              //Get data
              dataEnd = 9+2*dataLength;
              for (j=9,k=0,l=address;j<dataEnd;j+=2,k++, l++) {
                data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
              }
              int segment = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
              iAddressOffset = segment*0x10;
              if (DEBUG) {
                System.out.println("Offset: 0x" + String.format("%1$08X ", iAddressOffset));
              }
            }
            
            //Sum up the record bytes (checksum is not verified here)
            for (j=1,k=0,sum=0;j<recordLength-2;j+=2,k++) {
                hexVals[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
                sum += hexVals[k];
            }
        }
        // Closing the buffered stream flushes pending bytes and closes the file; without it the
        // output could end short.
        bf.close();
        br.close();
        if (DEBUG) {
            System.out.println("");
        }
        
        if (DEBUG) {
          System.out.println("******* end of file ********");
        }
        
        if (DEBUG) {
            System.out.println("Data Length Sum: " + dataLengthSum);
        }
        
        if (DEBUG) {
            System.out.println("Last Offset: 0x" + String.format("%1$08X ", iAddressOffset));
        }
      
    }

    
    /**
     * Returns one HexFileRecord per type-0 line, in file order, with absolute address (segment
     * offset plus 16-bit address), count, parsed checksum and payload; checksums are not verified
     * here. A null hexInfo triggers a full getFileInfo pass first, which does verify them, and its
     * DataRecordCount presizes the vector.
     */
    public  Vector<HexFileRecord> getBinFileInfo(HexFileInfo hexInfo) throws IOException {
        String      record          = "";
        byte        dataLength      = 0;
        int         iAddress        = 0;
        int         iAddressOffset  = 0;
        byte        recordType      = 0;
        byte[]      data            = null;
        byte        checksum        = 0;
        int         recordLength    = 0;
        int         j = 0, k = 0;
        int         dataEnd         = 0;
        int dataLengthSum = 0;
        Vector<HexFileRecord> hfrs = null;
        
        if (hexInfo == null) {
          hexInfo = getFileInfo();
        }
        hfrs = new Vector<HexFileRecord>(hexInfo.DataRecordCount);
        BufferedReader br       =   new BufferedReader(new FileReader(hexFile));
            
        while ((record = br.readLine()) != null) {
            recordLength = record.length();
            //Get data length
            dataLength = (byte)Integer.parseInt(record.substring(1, 3), RADIX);
            data = new byte[dataLength];
            //Get address
            iAddress = Integer.parseInt(record.substring(3, 7), RADIX);
            //Get record type (dictates data type)
            recordType = (byte)Integer.parseInt(record.substring(7, 9), RADIX);

            //Get data from char sequence 
            dataEnd = 9+2*dataLength;
            for (j=9,k=0;j<dataEnd;j+=2,k++) {
                data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
            }
            
            if (recordType == 2) {
              int segment = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
              iAddressOffset = segment*0x10;
            }

            //get the checksum
            checksum = (byte)Integer.parseInt(record.substring(recordLength-2, recordLength), RADIX);
      
            if ( recordType == DATA_RECORD ) {
              HexFileRecord hfr = new HexFileRecord();
              hfr.setAddress(iAddressOffset+iAddress);
              hfr.setDataLength(dataLength);
              hfr.setRecordChecksum(checksum);
              hfr.setRecordData(data);
              hfrs.add(hfr);
            }  
        }
        
        if (DEBUG) {
            System.out.println("Data Length Sum: " + dataLengthSum);
        }
        
        if (DEBUG) {
            System.out.println("Last Offset: 0x" + String.format("%1$08X ", iAddressOffset));
        }
        br.close();
        
        return hfrs;
    }

    /**
     * Returns true when each record starts right where the previous one ends, e.g. a 16-byte
     * record at 0x100 must be followed by one at 0x110; the first gap or overlap prints the
     * earlier record's index to stderr and ends the scan with false. Empty and single-record
     * vectors give true.
     */
    public Boolean checkAddressLinearity(Vector<HexFileRecord> binHexVector) {
        Boolean result = true;
        HexFileRecord hfrCurr = null;
        HexFileRecord hfrNext = null;
      
        for ( int i = 0; i < binHexVector.size(); i++) {
            // The last record has no successor, so its iteration does nothing.
            if ( i < binHexVector.size()-1) {
                hfrNext = binHexVector.get(i+1);
                hfrCurr = binHexVector.get(i);
                if ( hfrNext.getAddress() != hfrCurr.getAddress()+hfrCurr.getDataLength() ) {
                    System.err.println("Non linearity detected @Rec " + i);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * For each sector in hexInfo, sums the counts of records whose start address lies in the
     * sector's inclusive range and prints used bytes over sector size with a percentage, e.g. 4096
     * of 8192 bytes prints 50.00%. A record is credited wholly to the sector holding its first
     * byte.
     */
    public void printSectorDuties(HexFileInfo hexInfo, Vector<HexFileRecord> binHexVector) {
        FlashSector fs = null;
        HexFileRecord hfrCurr = null;
        double secSize = 0;
        double accSize = 0;
        double factor = 0;
        DecimalFormat format = new DecimalFormat("#0.00");
        
        for (int i = 0; i < hexInfo.SectorsUsed.size(); i++) {
            fs = hexInfo.SectorsUsed.get(i);
            secSize = fs.SectorSize;
            accSize = 0;
            for (int j = 0; j < binHexVector.size(); j++) {
              hfrCurr = binHexVector.get(j);
              int address = hfrCurr.getAddress();
              if (address >= fs.SectorStartAddress && address <= fs.SectorEndAddress) {
               accSize+=hfrCurr.getDataLength(); 
              }
            }
            // Both operands are doubles, so the ratio keeps its fraction; integer division would
            // print 0% for any partly used sector.
            factor = accSize / secSize;
            System.out.print("Sector " + fs.SectorNumber + " usage: ");
            System.out.print((int)accSize + "/" + (int)secSize + " Byte");
            System.out.println(" (" + format.format(factor*100) + "%)");
        }
    }
    
    public void assignRecordsToSectors(HexFileInfo hexInfo, Vector<HexFileRecord> hexRecords) {
      FlashSector currSect = null;
      
      for (int i = 0; i < hexInfo.SectorsUsed.size(); i++) {
        currSect = hexInfo.SectorsUsed.get(i);
        // The capacity only presizes the vector; it grows if more records fall into the sector.
        Vector<HexFileRecord> recs = new  Vector<HexFileRecord>(currSect.SectorSize/16);
        
        // The break relies on hexRecords being in ascending address order: once a record lies past
        // the sector end, later ones are not examined; records below the sector start are skipped.
        for (int j = 0; j < hexRecords.size(); j++) {
          HexFileRecord hexrec  = hexRecords.get(j);
          int currAddr = hexrec.getAddress();
          if (currAddr >= currSect.SectorStartAddress && currAddr <= currSect.SectorEndAddress) {
            recs.add(hexrec);
          } else if (currAddr > currSect.SectorEndAddress) {
            break;
          }
        }
        currSect.setSectorData(recs);
      }
    }

    /**
     * Like assignRecordsToSectors, but copies the payload bytes of the matching records into one
     * buffer per sector.
     */
    public void assignRecordsToSectors2(HexFileInfo hexInfo, Vector<HexFileRecord> hexRecords) {
      FlashSector currSect = null;
      
      for (int i = 0; i < hexInfo.SectorsUsed.size(); i++) {
        currSect = hexInfo.SectorsUsed.get(i);
        // Sized to the full sector; payloads are packed back to back from position 0, not at their
        // offset within the sector, and more than SectorSize bytes would raise
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(currSect.SectorSize);

        for (int j = 0; j < hexRecords.size(); j++) {
          HexFileRecord hexrec  = hexRecords.get(j);
          int currAddr = hexrec.getAddress();
          if (currAddr >= currSect.SectorStartAddress && currAddr <= currSect.SectorEndAddress) {
            buffer.put(hexrec.getRecordData());
          } else if (currAddr > currSect.SectorEndAddress) {
            break;
          }
        }
        // The buffer is handed over unflipped, with its position after the last byte put, so a
        // reader must flip or rewind it before reading the data.
        currSect.setDataBuffer(buffer);
      }
    }
    
    /**
     * Parses a single line with the same field layout as the file methods and throws
     * IllegalArgumentException on a checksum mismatch. The stored address is the 16-bit field
     * alone; no segment offset is added, since a lone line carries no earlier type-2 context.
     */
    public static HexFileRecord getRecordFromLine(String record) {
        HexFileRecord       hexRec          = new HexFileRecord();
       
        int         sum             = 0;
        byte        computedChecksum = 0; 
        byte        checksum        = 0;
        int         recordLength    = 0;
        int         j = 0, k = 0, l = 0;
        int         dataEnd         = 0;
        byte recordType = 0;
        int         iAddressOffset  = 0;
        
        recordLength = record.length();
       
        byte[]      hexVals         = new byte[recordLength/2];
        
        byte dataLength = (byte)Integer.parseInt(record.substring(1, 3), RADIX);
        byte[]      data         = new byte[dataLength];
        int         iAddress        = Integer.parseInt(record.substring(3, 7), RADIX);
        short address = (short)iAddress;
        recordType = (byte)Integer.parseInt(record.substring(7, 9), RADIX);

        dataEnd = 9+2*dataLength;
        for (j=9,k=0,l=address;j<dataEnd;j+=2,k++,l++) {
            data[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
        }
            
        if (recordType == 2) {
              int segment = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
              iAddressOffset = segment*0x10;
        }
            
        //Compute/consume checksum
        for (j=1,k=0,sum=0;j<recordLength-2;j+=2,k++) {
            hexVals[k] = (byte)Integer.parseInt(record.substring(j, j+2), RADIX);
            sum += hexVals[k];
        }
        computedChecksum = (byte)((sum%256) * 0xFF);

        checksum = (byte)Integer.parseInt(record.substring(recordLength-2, recordLength), RADIX);
        if ( (computedChecksum != checksum) ) {
           throw new IllegalArgumentException("Invalid checksum!"); 
        }
        
        hexRec.setRecordLength(recordLength);
        hexRec.setDataLength(dataLength); 
        hexRec.setAddress(iAddress);
        hexRec.setRecordType(recordType);
        hexRec.setRecordData(data);
        // Stores the computed byte, which equals the parsed one once the check above has passed.
        hexRec.setRecordChecksum(computedChecksum);
        
        return hexRec;
    }
    
    /**
     * Appends the Intel HEX checksum to a line starting with a colon and returns 0, or returns -1
     * and leaves cmdLine unchanged when the colon is missing or the remaining text has odd length.
     */
    public static int calcAndInsLineChecksum(StringBuilder cmdLine) {
      int result = 0;
      String cmdStr = cmdLine.toString();

      // Has to start with ":"
      if (cmdStr.startsWith(":")) {
        // ..so drop the first char
        cmdStr = cmdStr.substring(1);
        // clean up whitespaces if any
        cmdStr = cmdStr.trim();

        // Checksum can be computed only on even length strings
        if (cmdStr.length() % 2 != 0) {
          return -1;
        } else {
          // Hexadecimal.parseSeq turns the pairs after the colon into bytes: count, address, type
          // and data. Whitespace was removed only from this copy; cmdLine is appended to as
          // passed.
          byte[] bseq = Hexadecimal.parseSeq(cmdStr);
          byte crc = 0;
          // Byte addition wraps modulo 256, so crc ends as the low byte of the sum; e.g.
          // :0100000041 sums to 0x42, the XOR gives 0xBD and the increment 0xBE, which brings the
          // total to zero modulo 256.
          for (int i = 0; i < bseq.length; i++) {
            crc+=bseq[i];
          }
          // 1st complement XOR
          crc = (byte) (crc ^ 0xFF);
          // resulting byte is +1 after xor-operation
          crc = (byte) (crc  +  1);
          // Append new checksum in upper case to the end of the line string
          cmdLine.append(Hexadecimal.valueOf(crc).toUpperCase());
        }
   
      } else {
        // Not consistent with the needed format so return an error
        return -1;
      }
      
      // Reached only on success, returning 0.
      return result;
    }
}
