/*
 * Loads a compact street map from six bundled resource files into fixed-size byte arrays and
 * decodes its records with bit masks. Segments point to a start and an end node by 13-bit index,
 * and nodes hold 12-bit x and y values. Extra point blocks, extra names, street names and rivers
 * are variable-length records, each walked by its own offset, length and key fields, so a getter
 * reads whatever record the last reset, next or seek call left the cursor on. loadData widens each
 * 4-byte segment record to 5 bytes, numbering slices and caching width bits, then builds a
 * first-letter index over street names and counts rivers.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MapData {

    public JMNApp app;
    // data buffer sizes
    public int segmentBufferSize = 29505;
    public short nodeBufferSize = 10857;
    public short addNodeBufferSize = 1664;
    public short addNameBufferSize = 0;
    public int streetBufferSize = 12840;
    public short riverBufferSize = 246;

    // segment record, 5 bytes:
    // wide [1], object [11], add nodes [1], add name [1], start node [13], end node [13]
    public byte[] segmentData = new byte[segmentBufferSize];
    /**
     * Set by loadData to 29505 / 5 = 5901 records.
     */
    public short segmentCount = 0;

    // node string:
    // 0-11:    x [12]
    // 12-23:   y [12]
    public byte[] nodeData = new byte[nodeBufferSize];
    public short nodeCount = 0;

    /**
     * Blocks of a 2-byte header (13-bit key, 3-bit point count minus one) followed by 3-byte
     * packed x/y points.
     */
    public byte[] addNodeData = new byte[addNodeBufferSize];
    /**
     * Entries of a 2-byte big-endian code, a 1-byte text length and that many text bytes.
     */
    public byte[] addNameData = new byte[addNameBufferSize];

    public byte  flagByte = 0;	

    public int cursor = 0;
    public int	pending = 0;
    public int lastSeen = 0;
    // indexing
    public int currentKey = 0;
    /**
     * blockOffset, blockLength and currentKey form the add-node cursor; entryOffset, entryLength
     * and entryCode form the add-name cursor; lastCode is the key last given to seekAddNode.
     */
    public int blockOffset = 0;
    public int blockLength = 0;
    public int entryCode = 0;
    public int entryOffset = 0;
    public int entryLength = 0;
    public short lastCode = 0;

    // names string:
    public byte[] streetData = new byte[streetBufferSize];
    // names string 2:
    public String[] suffixes = {"", "", "", "", "", "", "", ""};
    // letters
    public char[] letters = new char[32];
    /**
     * After buildLetterIndex, slot k holds the street record number where names starting with
     * letter k begin, or -1.
     */
    public short[]	letterIndex = new short[32];
    public int letterPos = 0;
    /**
     * Street cursor: record number, offset of its header byte, and name length from that header.
     */
    public int	streetIndex = 0;
    public int	streetOffset = 0;
    public int	streetLength = 0;
    public int streetCount = 0;

    // rivers string
    public byte[] riverData = new byte[riverBufferSize];
    /**
     * riverCount is the number of steps taken since resetRiver; riverIndex is set only by loadData
     * and ends as the total river count.
     */
    public int	riverIndex = 0;
    public int riverCount = 0;
    public int	riverOffset = 0;
    public int riverLength = 0;

    // two-bit width flags per segment
    public int widthBufferSize = segmentBufferSize/20+1;
    public byte[] segmentWidths = new byte[widthBufferSize];

    public MapData(JMNApp app)
    {
        int i;
        this.app = app;
        // Suffix 0 stays empty, so a street header with suffix bits 000 adds nothing; suffixes 1
        // to 7 must be set before loadData.
        for ( i = 1; i < 8; i += 1 ) {
            suffixes[i] = app.strings.menuLabels[24 + i];
        }
        loadData();
        System.gc();
    }    
    
    public void loadData() 
    {
        DataInputStream segmentInStream = null;
        DataInputStream nodeInStream = null;
        DataInputStream addNodeInStream = null;
        DataInputStream addNameInStream = null;
        DataInputStream streetInStream = null;
        DataInputStream riverInStream = null;
        
        int i, offset;
        int block = -1;

        try {
          // Each name is resolved relative to this class by getResourceAsStream.
          segmentInStream = new DataInputStream(getClass().getResourceAsStream("segments.dat"));
          nodeInStream = new DataInputStream(getClass().getResourceAsStream("nodes.dat"));
          addNodeInStream = new DataInputStream(getClass().getResourceAsStream("add_nodes.dat"));
          addNameInStream = new DataInputStream(getClass().getResourceAsStream("add_names.dat"));
          streetInStream = new DataInputStream(getClass().getResourceAsStream("streets.dat"));
          riverInStream = new DataInputStream(getClass().getResourceAsStream("rivers.dat"));
          if ( segmentInStream != null )
          {
            try
            {
                segmentCount = (short)((segmentBufferSize)/5);
                offset = 0;    
                block = -1;
                for (i = 0; i < segmentCount; i++)
                {
                    // Each file record is 4 bytes and goes into bytes 1 to 4 of its 5-byte slot,
                    // leaving byte 0 to be built below; for i = 2 the read fills bytes 11 to 14.
                    offset = i*5;
                    offset++;
                    // After the read, bits 5 and 6 of the first file byte move to bits 7 and 6,
                    // then right by 2 per position in a group of four: for i = 5 and byte 0x40,
                    // 0x80 >> 2 = 0x20 in segmentWidths[1], which segmentWidth(5) reads as 2. XOR
                    // acts as a store because the array starts zeroed and each slot is written
                    // once.
                    segmentInStream.readFully(segmentData, offset, 4);

                    // caching data for propper display segment with big widths
                    segmentWidths[i/4] ^= ((segmentData[offset] & 0x60)<<1) >> (i%4)*2; // выцепляем "толщину" звена

                    // Добавляем нулевой бит ТОЛЬКО если "толщина" звена >0
                    segmentData[offset-1] = 0;
                    // Bit 7 of byte 0 marks a nonzero width; the XOR below touches only the low 7
                    // bits, so this flag survives.
                    if (((segmentData[offset] & 0x60)<<2) > 0)  // выцепляем "толщину" звена
                      segmentData[offset-1] = (byte)0x80;   // Если >0, добавляем ему 0х80

                    // Ловим slice
                    if ((segmentData[offset] & 0x80) != 0)
                      block++;

                    // The 11-bit object id is the slice counter: 7 bits here and 4 in the top of byte
                    // 1. A set 0x80 bit opens a new slice, and the first record needs it to move
                    // the counter from -1 to 0.
                    segmentData[offset-1] = (byte)(segmentData[offset-1]^((block>>4)&0x7F));
                    // Byte 1 keeps only its low nibble (0x08 add-node flag, 0x04 add-name flag,
                    // top two start-node bits) and takes the slice's low 4 bits; slice 37 stores 2
                    // in byte 0 and 5 in byte 1's high nibble.
                    segmentData[offset] = (byte)((segmentData[offset]&0x0F)^((block&0x0F)<<4));
                }
                app.splashCanvas.addProgress((byte)3);
                // Node records are 3 bytes, giving 10857 / 3 = 3619 nodes.
                nodeInStream.readFully(nodeData, 0, nodeBufferSize);
                nodeCount = (short)(nodeBufferSize/3);
                app.splashCanvas.addProgress((byte)3);

                addNodeInStream.readFully(addNodeData, 0, addNodeBufferSize);
                addNameInStream.readFully(addNameData, 0, addNameBufferSize);
                app.splashCanvas.addProgress((byte)3);

                streetInStream.readFully(streetData, 0, streetBufferSize);
                // Must follow the street read, since it walks streetData.
                buildLetterIndex();

                riverInStream.readFully(riverData, 0, riverBufferSize);
                // load rivers - count rivers during load
                resetRiver();
                // first river is valid
                riverIndex = riverIndex + 1;
                // riverIndex counts the first record before any step and one more per step, so
                // starting from 0 it ends one above riverCount.
                while ( nextRiver() ) {
                    riverIndex = riverIndex + 1;
                }
                app.splashCanvas.addProgress((byte)3);

                // Leaves the add-node cursor on block 0 with key and length read, as seekAddNode
                // and the getters expect.
                resetAddNode();
                System.out.println("44444");
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("Считал файл сегментов");
          } else {
              System.out.println("Не могу открыть файл сегментов");
          }
          // Reached after a read failure too, because the inner catch does not rethrow; a close
          // failure lands in the outer catch.
          segmentInStream.close();
          nodeInStream.close();
          addNodeInStream.close();
          addNameInStream.close();
          streetInStream.close();
          riverInStream.close();
        } catch (IOException e) {
            System.out.println("Не могу открыть файл сегментов");
        }
    }
    public int segmentWidth(int i) {
        // Returns 0 to 3; a segment with i % 4 == 0 sits in the top two bits.
        return (((segmentWidths[i/4]&0xFF)>>((3-i%4)*2)) & 0x3);
    }
    /**
     * Rebuilds the slice number stored by loadData, 0 to 2047: byte 0 low 7 bits as the high part,
     * byte 1 high nibble as the low part.
     */
    public short getSegmentObject(int n) {
        return (short)(((segmentData[n*5] & 0x7F) << 4) ^ ((segmentData[n*5+1] & 0xF0) >> 4));
    }
    public int getStartNode(int n) {
        // 2 bits of byte 1, all of byte 2 and the top 3 bits of byte 3; getEndNode takes the other
        // 5 bits of byte 3 and byte 4, so both give 0 to 8191.
        return ((segmentData[n*5+1] & 0x03) << 11) ^ 
                ((segmentData[n*5+2] & 0xFF) << 3) ^ 
                ((segmentData[n*5+3] & 0xE0) >> 5);
    }
    public int getEndNode(int n) {
        return (((segmentData[n*5+3] & 0x1F) << 8) ^ (segmentData[n*5+4] & 0xFF));
    }
    public boolean hasAddNodes(int n) {
        if ((segmentData[n*5+1] & 0x08) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    public boolean hasAddName(int n) {
        if ((segmentData[n*5+1] & 0x04) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    public int getNodeX(int n) {
        // Bytes 0x12 0x34 0x56 give x = 0x123 and y = 0x456; add-node and river points use the
        // same packing.
        return (((nodeData[n*3] & 0xFF) << 4) ^
            (((nodeData[n*3+1] & 0xF0) >> 4)));
    }
    public int getNodeY(int n) {
        return  (((nodeData[n*3+1] & 0x0F) << 8) ^
            ((nodeData[n*3+2] & 0xFF)));
    }

    //*************************************************************
    // Add Nodes
    //*************************************************************
	public boolean nextAddNode() {
		// Header bytes 0x01 0x0A give key (1 << 5) ^ 1 = 33 and (0x0A & 7) + 1 = 3 points, so
		// blockLength is 9 and the next block starts 11 bytes on; on false the cursor stays put.
		if (blockOffset+blockLength+2 < addNodeData.length) {
			blockOffset += blockLength+2;
			// read index data
			currentKey = readAddNodeKey();
			blockLength = ((addNodeData[blockOffset+1] & 0x07)+1)*3;
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The scan only moves forward. A code at or below the previous one restarts it from block 0.
	 * A miss puts the cursor back on block 0, so a later, larger code is found again.
	 */
	public boolean seekAddNode(int code) {
		// if already passed item
		if (lastCode >= code) {
			// reset counter
			resetAddNode();
		}
		// save last search key
		lastCode = (short)code;
		// loop forward
		while (currentKey != code) {
			// Scanning forward from the current block reaches a code stored earlier only after a
			// restart, so it depends on keys rising through the file.
			if (!nextAddNode()) {
				resetAddNode();
				return false;
			}
		}
		return true;
	}
	public void resetAddNode() {
		// With lastCode cleared, a following seek for any positive code scans from block 0 without
		// another reset.
		lastCode = 0;
		blockOffset = 0;
		// read first record code
		currentKey = readAddNodeKey();
		// read first record count
		blockLength = ((addNodeData[blockOffset+1] & 0x07)+1)*3;
	}
	public int readAddNodeKey() {
		return (((addNodeData[blockOffset] & 0xFF) << 5) ^
                    (((addNodeData[blockOffset+1] & 0xF8) >> 3)));
	}

	public int getAddNodeX(int n) {
		// n counts points in the current block, 0 to blockLength / 3 - 1.
		return ((addNodeData[blockOffset+2+n*3] & 0xFF) << 4) ^ 
			(((addNodeData[blockOffset+3+n*3] & 0xF0) >> 4));
	}
	public int getAddNodeY(int n) {
		return ((addNodeData[blockOffset+3+n*3] & 0x0F) << 8) ^
			(addNodeData[blockOffset+4+n*3] & 0xFF);
	}

	//*************************************************************
	// Add Names
	//*************************************************************
	public void resetAddName() {
		entryOffset = 0;
		// read code
		entryCode = readNameCode();
		// read length
		entryLength = (addNameData[entryOffset+2] & 0xFF);
	}
	public boolean nextAddName() {
		// An entry spans its 3-byte header plus entryLength text bytes; code bytes 0x01 0x2C read
		// as 300.
		if (entryOffset+entryLength+3 < addNameData.length) {
			// take step
			entryOffset += entryLength+3;
			// read code
			entryCode = readNameCode();
			// read length
			entryLength = (addNameData[entryOffset+2] & 0xFF);
			return true;
		} else {
			return false;
		}
	}
	public int readNameCode() {
		return (((addNameData[entryOffset] & 0xFF) << 8) +
            (addNameData[entryOffset+1] & 0xFF));
	}
	public boolean seekAddName(int code) {
		// Unlike seekAddNode, every call scans from the first entry, so codes can be asked in any
		// order.
		resetAddName();
		// loop forward
		while (entryCode != code) {
			if (!nextAddName()) {
				return false;
			}
		}
		return true;
	}
	public String readAddName() {
		// The text bytes after the header become a String in the platform default charset, go
		// through app.decodeString, and get menuLabels[45] appended.
		String buffer = new String(addNameData, entryOffset+3, entryLength);
        return new StringBuffer().append(app.decodeString(buffer)).append(app.strings.menuLabels[45]).toString();
	}
	//*************************************************************
	// Streets
	//*************************************************************
    public void resetStreet() {
        streetIndex = 0;
        streetOffset = 0;
        // Header byte: low 5 bits are the name length (0 to 31), top 3 bits the suffix index.
        streetLength = streetData[streetOffset] & 0x1F;
    }
        
    public boolean nextStreet() {
        // Header 0x45 gives length 5 and suffix 2, so the next header is 6 bytes on.
        if (streetOffset+streetLength+1 < streetBufferSize) { // streetLength+1 ( zero=ok)
            streetOffset += streetLength+1;
            streetIndex++;
            streetLength = streetData[streetOffset] & 0x1F;
            return true;
        } else {
            return false;
        }
    }
        
    public boolean seekStreet(int target) {
        resetStreet();
        // Steps from record 0 until streetIndex reaches target; a target past the last record
        // returns false with the cursor on the last record, and target 0 or below returns true at
        // once.
        while (streetIndex < target) {
            if (!nextStreet()) {
                    return false;
            }
        }
        return true;
    }

    public String readStreetName() {
        String buffer = new String(streetData, streetOffset+1, streetLength);
        // The sign-extended byte is shifted, but & 0x07 keeps bits 5 to 7, so the index stays 0 to
        // 7.
        return new StringBuffer().append(app.decodeString(buffer)).append(suffixes[((streetData[streetOffset] >> 5) & 0x07)]).toString();
    }

    public void buildLetterIndex()  {
        int slot;
        // letterPos advances once per record, matching streetIndex, so stored positions can be
        // passed to seekStreet.
        resetStreet();

        letterPos=0;
        while (letterPos < 32) {
            letterIndex[letterPos]=-1;
            letterPos++;	
        }

        // get letters
        letterPos = 0;
        // First name bytes 0xC0 to 0xDF map to byte & 0x3F and 0xE0 to 0xFF to byte & 0x1F, so
        // 0xC3 and 0xE3 both land in slot 3; other first bytes are not indexed, and only the first
        // street per slot is kept.
        do {
            // check if first is letter
            if (((streetData[streetOffset+1] & 0xFF) >= 0xC0) &&
                    ((streetData[streetOffset+1] & 0xFF) < 0xE0)) {
                // check if this letter first time
                if (letterIndex[streetData[streetOffset+1] & 0x3F] == -1) {
                    letterIndex[streetData[streetOffset+1] & 0x3F] = (short) letterPos;
                }
            }
            if (((streetData[streetOffset+1] & 0xFF) >= 0xE0) &&
                    (((streetData[streetOffset+1] & 0xFF)) < 0x100)) {
                if (letterIndex[streetData[streetOffset+1] & 0x1F] == -1) {
                    letterIndex[streetData[streetOffset+1] & 0x1F] = (short) letterPos;
                }
            }
            // next steet
            letterPos++;
        } while (nextStreet());   
        // Counts every record, indexed or not.
        streetCount = letterPos;
            
        // check for not reached letters
        for (slot = 31; slot > 0 ; slot--) {
            // Walking down from 31, an empty slot copies the one above, so a run of empty slots
            // points at the next filled letter: with slot 5 = 120 and slots 3 and 4 empty, both
            // become 120. Slot 31 stays -1 when unused.
            if (letterIndex[slot-1] == -1) {
                letterIndex[slot-1] = letterIndex[slot];
            }
        }
    } // buildLetterIndex 
    
    public int getLetterIndex(char letter) {
        // Chars 0x410 to 0x42F and 0x430 to 0x44F fold onto slots 0 to 31 as in buildLetterIndex;
        // the result can be -1 for a trailing empty slot, and is 0 for any other char.
        if (( letter >= 0x410) && ( letter < 0x430)) {
            return letterIndex[letter-0x410];
        } else if (( letter >= 0x430) && ( letter < 0x450)) {
            return letterIndex[letter-0x430];
        } else {
            return 0;
        }
    }
    //*************************************************************
    //* Rivers & lakes
    //*************************************************************
   public void resetRiver() {
        riverCount = 0;
        riverOffset = 0;
        // A 15-bit point count from two header bytes, times 3 bytes per point: header 0x00 0x04
        // gives 12, so the next record starts 14 bytes on.
        riverLength = (short)((((riverData[riverOffset] & 0x7F) << 8) ^
            (riverData[riverOffset+1] & 0xFF))*3);
    }

    public boolean nextRiver()  {
        if (riverOffset+riverLength+2 < riverData.length) {
            // take step
            riverOffset += riverLength+2;
            riverCount++;
            riverLength = (short)((((riverData[riverOffset] & 0x7F) << 8) ^
                (riverData[riverOffset+1] & 0xFF))*3);
            return true;
        } else {
            return false;
        }
    }
    public int getRiverX(int n)  {
        // n runs from 0 to riverLength / 3 - 1 within the current river.
        return ((riverData[riverOffset+2+n*3] & 0xFF) << 4) ^ 
            (((riverData[riverOffset+3+n*3] & 0xF0) >> 4));
    }
    
    public int getRiverY(int n) {
        return ((riverData[riverOffset+3+n*3] & 0x0F) << 8) ^
            (riverData[riverOffset+4+n*3] & 0xFF);
    }
    
}
