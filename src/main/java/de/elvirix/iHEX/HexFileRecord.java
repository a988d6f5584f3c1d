/*
 * Holds one hex file record (its record length, data length, address, type, checksum and data
 * bytes) behind plain getters and setters. It also maps the numeric record type to a text label
 * and to boolean tests, and toString uses these to print a readable dump of the record.
 */
package de.elvirix.iHEX;

public class HexFileRecord {
	private int RecordLength = 0;
	private int DataLength = 0;
	private int Address = 0;
	private int RecordType = 0;
	private byte RecordChecksum = 0;
	/**
	 * Starts as a 16-byte buffer; setRecordData stores the caller's array reference itself, so
	 * later changes to that array show here.
	 */
	private byte[] RecordData = new byte[16];

	public HexFileRecord() {
	}

	public void setRecordLength(int recordLength) {
		RecordLength = recordLength;
	}

	public int getRecordLength() {
		return RecordLength;
	}

	public void setDataLength(int dataLength) {
		DataLength = dataLength;
	}

	public int getDataLength() {
		return DataLength;
	}

	public void setAddress(int address) {
		Address = address;
	}

	public int getAddress() {
		return Address;
	}

	public void setRecordType(int recordType) {
		RecordType = recordType;
	}

	public int getRecordType() {
		return RecordType;
	}

	public void setRecordChecksum(byte recordChecksum) {
		RecordChecksum = recordChecksum;
	}

	public byte getRecordChecksum() {
		return RecordChecksum;
	}

	public void setRecordData(byte[] recordData) {
		RecordData = recordData;
	}

	public byte[] getRecordData() {
		return RecordData;
	}

	/**
	 * Types outside 0 to 3 keep the default label, so 4 yields "Unknown Type".
	 */
	public static String getRecordTypeString(int RecordType) {
		String text = "Unknown Type";
		switch (RecordType) {
		case 0:
			text = "Data Record";
			break;
		case 1:
			text = "End Of File Record";
			break;
		case 2:
			text = "Extended Segment Address Record";
			break;
		case 3:
			text = "Start Segment Address Record";
			break;
		}
		return text;
	}

	public boolean isDataType() {
		return (RecordType == 0) ? true : false;
	}

	public boolean isEOFType() {
		return (RecordType == 1) ? true : false;
	}

	public boolean isSegmentAddressType() {
		return (RecordType == 2) ? true : false;
	}

	public boolean isStartSegmentAddressType() {
		return (RecordType == 3) ? true : false;
	}

	@Override
	public String toString() {
		StringBuilder sbResult = new StringBuilder();
		sbResult.append("Record Type: "
				+ getRecordTypeString(RecordType) + "(" + RecordType + ")\r\n");
		sbResult.append("Record Length: " + RecordLength + "\r\n");
		sbResult.append("Data Length: " + DataLength + "\r\n");
		sbResult.append("Address: 0x"
				+ String.format("%1$02X ", Address) + "\r\n");

		sbResult.append("Data: ");
		// Only the first DataLength bytes are printed, so DataLength must not exceed RecordData's
		// length. Negative bytes print unsigned, so -1 shows as "FF".
		for (int i = 0; i < DataLength; i++) {
			sbResult.append(
					String.format("%1$02X ", RecordData[i]));
		}

		return sbResult.toString();
	}

}
