package de.elvirix.iHEX;

import de.elvirix.device.nxp.FlashSector;

import java.util.Vector;

public class HexFileInfo {
	public int DataLength;
	public int DataRecordCount = 0;
	public int AddressRecordCount = 0;
	public Vector<FlashSector> SectorsUsed;
	
	/**
	 * Matches on SectorNumber only and returns the index of the first match, or -1 when the
	 * collection is absent or nothing matches.
	 */
	public int isSectorInCollection(FlashSector sector)
	{
		int Position = -1;
		/* test if we have a collection */
		if (SectorsUsed == null) return -1;
		
		/* test if we already have the sector in the collection */
		for (int i = 0; i < SectorsUsed.size(); i++)
		{
			FlashSector tmpSector = SectorsUsed.get(i);
			if (tmpSector.SectorNumber == sector.SectorNumber)
			{
				Position = i;
				break;
			}
		}
		return Position;
	}
	
	/**
	 * Creates the collection on first use.
	 */
	public void addSectorToCollection(FlashSector sector)
	{
		/* do we have a collection ? */
		if (SectorsUsed == null)
		{
			SectorsUsed = new Vector<FlashSector>(28);
		}

		/* add the sector only if it is not yet in the collection */
		if (isSectorInCollection(sector) == -1)
		{
			SectorsUsed.add(sector);
		}
		
	}
}
