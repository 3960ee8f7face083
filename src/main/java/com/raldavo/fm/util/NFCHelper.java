/*
 * Talks to contactless card readers through javax.smartcardio and writes a prepared byte image to
 * a Mifare-style card. Static methods find readers that hold a card, and one of them filters by
 * ATR bytes. An instance is bound to one reader name: open connects, writeBytesToCard splits the
 * image per sector, authenticates each sector's first block with key type A and key slot 0, then
 * writes 16-byte blocks, and close disconnects. The card and terminal fields are shared by those
 * steps and by the firmware and ATR queries. The image comes from the getBroncoNFCConfiguration
 * builders, which wrap an ASCII frame (START, version, source, destination, sequence, hex length,
 * payload, hex CRC, END) in a 3440-byte layout whose first two bytes hold a CRC.
 */
package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class NFCHelper {
	
	/**
	 * Static so that the static helpers and the instance methods log through the same logger.
	 */
	static Logger log = Logger.getLogger("NFCHelper");
	
	// Error code of writing to Mifare card
	public final static int CAN_NOT_FOUND_CARD_WITH_NAME = 0;
	public final static int WRITE_TO_CARD_ERROR = 1;
	
	/**
	 * Result codes returned by the write methods and the getIntResult overloads: status word 90 00
	 * maps to SUCCESS, 63 00 to FAIL, 6A 81 to NOT_SUPPORTED and anything else to ERROR.
	 */
	public final static int COMMAND_RESULT_ERROR = 0;
	public final static int COMMAND_RESULT_SUCCESS = 1;
	public final static int COMMAND_RESULT_FAIL = 2;
	public final static int COMMAND_RESULT_NOT_SUPPORTED = 3;
	public final static int CONTENT_LENGTH_IS_IMPROPER = 4;
		
	// Mifare Card Type
	public final static int CARDTYPE_Mifare1K = 1;
	public final static int CARDTYPE_Mifare4K = 2;
	public final static int CARDTYPE_MifareUltralight = 3;
	/**
	 * getAllTerminalWithCard(int) compares these values as a 16-bit number against ATR bytes 13
	 * and 14. For example, Mifare1K (1) needs 0x00 then 0x01, and MiFareMini (0x26) needs 0x00
	 * then 0x26.
	 */
	public final static int CARDTYPE_MiFareMini = 0x26;
	
	// Block size
	public final static int BLOCK_SIZE = 16;
	
	/**
	 * START is the first byte of a frame and is left out of the frame CRC. END is written after
	 * the CRC, so it is not covered either.
	 */
	private final static char END = '>';
	private final static char START = '<';
	private final static String US_ASCII = "US-ASCII";
	private final static char version = 'a';

	/**
	 * Each of these fields goes into the frame as two US-ASCII characters.
	 */
	private final static String SRC_NFC = "FC";
	private final static String DST_NFC = "80";
	private final static String SEQ_NFC = "01";
	
	/**
	 * Stays null until open connects. Every card command first checks it and returns
	 * COMMAND_RESULT_ERROR (or an empty result) while it is null.
	 */
	private Card card = null;
	private String cardName = null;
	private CardTerminal terminal = null;

	// Mifare classic
	private byte[] GET_UID = { (byte)0xFF, (byte)0xCA, 0x00, 0x00, 0x04 };
	private byte[] GET_ATS = { (byte)0xFF, (byte)0xCA, 0x01, 0x00, 0x04 };

	/**
	 * The key type byte placed in the authenticate command. writeBytesToSector passes type A.
	 */
	private byte Authentication_KeyType_A = (byte) 0x60;
	private byte Authentication_KeyType_B = (byte) 0x61;

	/**
	 * Key slot number sent as the last byte of the authenticate command.
	 */
	private byte authKeyNo = 0x00; // 0x00: mean key 0
	
	/**
	 * Only stores the reader name; no reader is contacted until open is called.
	 */
	public NFCHelper(String cardName) {
		this.cardName = cardName;
	}
	
	/**
	 *  @return true if open successfull
	 */
	public boolean open() {
		// Once a card is held, repeated calls return true without reconnecting.
		if (card == null) {
			try {
				TerminalFactory factory = TerminalFactory.getDefault();
				List<CardTerminal> terminals = factory.terminals().list();
				CardTerminal cardTerm = null;
				for (CardTerminal term : terminals) {
					// The reader name must match exactly, as returned by CardTerminal.getName.
					if (term.getName().equals(cardName)) {
						cardTerm = term;
						terminal = term;
						break;
					}
				}
				
				// When no reader matches, card stays null but true is still returned below. Later
				// commands then fall through to COMMAND_RESULT_ERROR.
				if (cardTerm != null) {
					// "*" lets the reader choose any available protocol.
					card = cardTerm.connect("*");
				}
				
				return true; 
			} catch (Exception e) {
				// An exception from listing the readers or connecting is logged, and the method
				// returns false.
				log.error(e.getMessage());
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 *  @return the error code
	 */
	public int writeBytesToCard(List<Byte> content) {
		// Splits the content into one chunk per sector. Sector 0 takes 32 bytes, sectors 1 to 31
		// take 48 bytes, and sectors 32 to 39 take 240 bytes. For the 3440-byte image: 32 + 31 ×
		// 48 = 1520 bytes, then 1920 = 8 × 240, which gives exactly 40 chunks.
		List<List<Byte>> sectorConent = new ArrayList<List<Byte>>();
		List<Byte> cnt = new ArrayList<Byte>();
		for (Byte by : content) {
			cnt.add(by);
			// The number of completed chunks equals the index of the sector being filled, so it
			// selects the size limit.
			if (sectorConent.size() == 0) {
				// the first sector
				if (cnt.size() == 32) {
					sectorConent.add(cnt);
					cnt = new ArrayList<Byte>();
				}
			} else if (sectorConent.size() >= 32 && sectorConent.size() <= 39){
				// the big size block
				if (cnt.size() == 240) {
					sectorConent.add(cnt);
					cnt = new ArrayList<Byte>();
				}
			} else {
					// the normal block
					if (cnt.size() == 48) {
						sectorConent.add(cnt);
						cnt = new ArrayList<Byte>();
					}
				}
			}
		// A last, partly filled chunk is still written. writeBytesToSector accepts chunks shorter
		// than the limit.
		if (cnt.size() != 0) {
			// add the rest bytes to last block
			sectorConent.add(cnt);
		}
		
		log.info("All bytes to write to block: \r\n" + NFCHelper.bytesToHexFromAll(sectorConent));	
		
		// Chunks past index 39 are never written. The first sector that does not return SUCCESS
		// stops the loop and its code is returned.
		for (int i = 0; i < sectorConent.size() && i <= 39; i++) {
			int ret = writeBytesToSector(i, sectorConent.get(i));
			if (ret != COMMAND_RESULT_SUCCESS) {
				return ret;
			}
		}
		
		return COMMAND_RESULT_SUCCESS;
	}
	
	private int writeBytesToSector(int sectorNo, List<Byte> content) {
		int blockNo = 0;
		if (sectorNo == 0) {
			// for the first Sector
			if (content.size() > 32) {
				return NFCHelper.CONTENT_LENGTH_IS_IMPROPER;
			}
			
			blockNo = 1;
		} else if (sectorNo >= 32 && sectorNo <= 39) {
			// the big size block
			if (content.size() > 240) {
				return NFCHelper.CONTENT_LENGTH_IS_IMPROPER;
			}
			
			// Sectors 32 to 39 start 16 blocks apart from block 128. Sector 32 starts at block
			// 128, and sector 39 at 7 × 16 + 128 = 240; its 15 blocks end at 254, which still fits
			// in the command's one-byte block field.
			blockNo = (sectorNo - 32) * 16 + 128;
			
		} else {
			// the normal block
			if (content.size() > 48) {
				return NFCHelper.CONTENT_LENGTH_IS_IMPROPER;
			}
			
			// Sector 5 starts at block 20, and 48 bytes fill blocks 20 to 22, so the sector's
			// fourth block is left alone. In sector 0, writing begins at block 1, so block 0 is
			// skipped.
			blockNo = sectorNo * 4;
		}
		
		// Only the sector's starting block is authenticated. The following blocks of that sector
		// are written without authenticating again.
		int ret = authenticationBlock(blockNo,Authentication_KeyType_A,authKeyNo);
		if (ret != COMMAND_RESULT_SUCCESS) {
			log.info("Authentication block failed");
			return ret;
		} else {
			List<Byte> send = new ArrayList<Byte>();
			for (int j = 0; j < content.size(); j++) {
				send.add(content.get(j));
				// Each full 16 bytes go out as one block; the buffer is then cleared and the block
				// number advances.
				if (send.size() == BLOCK_SIZE) {
					ret = writeBytesToBlock(blockNo, send);
					if (ret != COMMAND_RESULT_SUCCESS) {
						return ret;
					} else {
						send.clear();
						blockNo++;
					}
				}
			}
			
			// Sends any remainder shorter than 16 bytes. writeBytesToBlock pads it with zeros.
			if (!send.isEmpty()) {
				ret = writeBytesToBlock(blockNo, send);
				if (ret != COMMAND_RESULT_SUCCESS) {
					return ret;
				}
			}
		}
		
		return COMMAND_RESULT_SUCCESS;
	}

	private int writeBytesToBlock(int blockNum, List<Byte> content) {		
		if (content.size() > BLOCK_SIZE) {
			log.info("The size of bytes to write to block is greater than BLOCK_SIZE");
			return NFCHelper.CONTENT_LENGTH_IS_IMPROPER;
		}
		
		// The command is 5 header bytes (FF D6 00, block number, length 0x10) plus 16 data bytes.
		// Content shorter than 16 bytes leaves the trailing data bytes at zero, because the length
		// byte is fixed.
		byte[] command = new byte[21];
		command[0] = (byte)0xFF;
		command[1] = (byte)0xD6;
		command[2] = (byte)0x00;
		// The cast keeps only the low 8 bits, so blocks 0 to 255 are addressable.
		command[3] = (byte) blockNum;
		command[4] = (byte) 0x10;
		for (int i = 0; i < content.size(); i++) {
			command[5 + i] = content.get(i);
		}
		
		if (card != null) {
			try {
				// If the card has been removed, ERROR is returned without transmitting.
				if (!terminal.isCardPresent()) {
					return COMMAND_RESULT_ERROR;
				}	
				
				CardChannel channel = card.getBasicChannel();
					
			    CommandAPDU capdu = new CommandAPDU(command);
			    
			    log.info("Write to block " + blockNum + " :" + bytesToHex(command));					    
			    
			    // Pauses 100 ms before each block transmit.
			    Thread.sleep(100);
			    
	        	ResponseAPDU r = channel.transmit(capdu);
	            log.info("Result:" + bytesToHex(r.getBytes()));	            
	            // The reader's status word decides the result code.
	            return getIntResult(r.getSW1(), r.getSW2());
			} catch (Exception e) {
				// Error when writing text to block
			}
		}
		
		// Reached when there is no card or when any exception is raised while transmitting.
		return COMMAND_RESULT_ERROR;
	}
	
	private static int calculateCRC(byte[] byteArray) {
		// Starts the CRC at 0xFFFF.
		return calculateCRC(0xFFFF, byteArray);
	}
	
	/**
	 * Folds each byte into the running CRC with CalcCRC16.crc_16_fast. Passing a previous result
	 * as init continues an earlier CRC.
	 */
	private static int calculateCRC(int init, byte[] byteArray) {
		int crc = init;
		for (int i = 0; i < byteArray.length; i++) {
			crc = CalcCRC16.crc_16_fast(crc,byteArray[i]);
		}
		
		return crc;
	}
	
	private int authenticationBlock(int blockNum, byte keyType, byte keyNo) {
		// Version byte placed first in the authenticate data.
		byte ver = 1;
				
		if (card != null) {
			try {
				if (!terminal.isCardPresent()) {
					return COMMAND_RESULT_ERROR;
				}	
				
				// Header FF 86 00 00 with length 5, then version, 0x00, the low byte of the block
				// number, the key type and the key slot.
				byte[] authentication = new byte[] { (byte)0xFF, (byte)0x86, 0x00, 0x00, 0x05, ver, 0x00, (byte) (blockNum & 0xFF), keyType, keyNo };
				
				CardChannel channel = card.getBasicChannel();
	
				CommandAPDU capdu = new CommandAPDU(authentication);
				log.info("Authentication on block " + blockNum + " : " + bytesToHex(authentication));
				
				
				// Pauses 200 ms before the authenticate transmit.
				Thread.sleep(200);
				
				ResponseAPDU r = channel.transmit(capdu);
				
				byte[] response = r.getBytes();
				log.info("Authentication Result:" + bytesToHex(response));	
				
				// Only a bare two-byte status word is accepted; a response that carries data
				// counts as ERROR.
				if (response.length != 2) {
					return COMMAND_RESULT_ERROR;
				}
				
				return getIntResult(response);
			} catch (Exception e) {
				// Can't authenticate block by specified key
			}
		}
		
		return COMMAND_RESULT_ERROR;
	}
		

	public void close() {
		if (card != null) {
			try {
				// disconnect(true) resets the card. card is cleared only when disconnect succeeds,
				// so after a failure open still sees a card and does not reconnect.
				card.disconnect(true);
				card = null;
			} catch (CardException e) {
				log.error(e.getMessage());
			}
		}
		
		// Clearing terminal means a later open has to look up the reader again.
		if (terminal != null) {
			terminal = null;
		}
	}
	
	/**
	 * Sends FF 00 48 00 00 and decodes the whole response as US-ASCII, status word bytes included.
	 * Returns "" when no card is open or an exception occurs.
	 */
	public String getReaderFWVersion() {
		String ret = "";
		if(card != null)
		{
			try {
				
				CardChannel channel = card.getBasicChannel();
				byte[] fmver = new byte[] { (byte)0xFF, (byte)0x00, 0x48, 0x00, 0x00 };
				CommandAPDU capdu = new CommandAPDU(fmver);
				ResponseAPDU r = channel.transmit(capdu);
				byte[] response = r.getBytes();
				
				ret = new String(response, US_ASCII);
				System.out.println("Firmware version: " + ret);				
				
			} catch (Exception e) { }
		}
		
		return ret;
	}
	
	
	public static List<String> getAllTerminalWithCard() {
		TerminalFactory factory = TerminalFactory.getDefault();		
		
		List<String> allTerminal = new ArrayList<String>();
		
		List<CardTerminal> terminals;
		try {
			// Asks for the readers reported in the card-insertion state, then keeps only those
			// that report a card present. An error is logged and the names collected so far are
			// returned.
			terminals = factory.terminals().list(CardTerminals.State.CARD_INSERTION);
			System.out.println("All NFC reader: " + terminals);
	
			for (CardTerminal term : terminals) {
				if (term.isCardPresent()) {
					allTerminal.add(term.getName());
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e.getMessage());
		}
		
		return allTerminal;		
	}

	// Card type: Mifare1K: 1, Mifare4K: 2, MifareUltralight: 3
	public static List<String> getAllTerminalWithCard(int cardType) {
		TerminalFactory factory = TerminalFactory.getDefault();		
		
		List<String> allTerminal = new ArrayList<String>();
		
		List<CardTerminal> terminals;
		try {
			terminals = factory.terminals().list(CardTerminals.State.CARD_INSERTION);
			if (terminals == null) {
				return allTerminal;
			}
			
			System.out.println("All NFC reader: " + terminals);
	
			for (CardTerminal term : terminals) {
				if (term.isCardPresent()) {
					Card card = null;
					try {
						// Connects only long enough to read the ATR. The finally block disconnects
						// without a reset, even when the match fails.
						card = term.connect("*");
						ATR atr = card.getATR();
						
						byte[] atrInfo = atr.getBytes();
						log.info("ATR Info:" + bytesToHex(atrInfo));
						
						// Only 20-byte ATRs are checked. Bytes 13 and 14 must equal the high and
						// low bytes of cardType.
						if (atrInfo.length == 20) {							
							if (atrInfo[13] == (byte) ((cardType >> 8) & 0xFF)
									&& atrInfo[14] == (byte) (cardType & 0xFF)) {
								allTerminal.add(term.getName());
							}
						}
					} finally {
						if (card != null) {
							card.disconnect(false);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception from any reader ends the scan, and only the names found before it are
			// returned.
			log.error("Error: " + e.getMessage());
		}
		
		return allTerminal;		
	}
	
	/**
	 * Returns an empty array when no card is connected, so callers never receive null.
	 */
	public byte[] getATR() {
		if (card != null) {
			ATR atr = card.getATR();
			return atr.getBytes();	
		} 
		
		return new byte[0];
	}
	

	
	/**
	 * Each byte becomes a space plus two uppercase hex digits; for example, 0x0A, 0xFF gives " 0A
	 * FF".
	 */
	public static String bytesToHex(List<Byte> bytes) {
	    StringBuilder sb = new StringBuilder(bytes.size() * 2);
	    for(int i = 0; i < bytes.size(); i++){
	        sb.append(" " + String.format("%02X", bytes.get(i)));
	    }
	    
	    return sb.toString();
	}

	/**
	 * One line per chunk, labelled with its index, in the order writeBytesToCard writes them.
	 */
	public static String bytesToHexFromAll(List<List<Byte>> sectorConent) {
	    StringBuilder sb = new StringBuilder(1024);
	    for(int i = 0; i < sectorConent.size(); i++){
	        sb.append("Sector " + i + " : " + bytesToHex(sectorConent.get(i)) + "\r\n");
	    }
	    
	    return sb.toString();
	}

	public static String bytesToHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for(int i = 0; i < bytes.length; i++){
	        sb.append(" " + String.format("%02X", bytes[i]));
	    }
	    
	    return sb.toString();
	}

	/**
	 * The header is always written to the buffer, but when isICAPFrame is false it is discarded
	 * and the payload array itself is returned unframed.
	 */
	public static byte[] generateBroncoNFCPayloadFrame(byte[] icapString, boolean isICAPFrame) {
		
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(START);
			buffer.write(version);
			
			// Write Source
			buffer.write(SRC_NFC.getBytes(US_ASCII));
	
			// Write Destination
			buffer.write(DST_NFC.getBytes(US_ASCII));
			
			// Write Sequence
			buffer.write(SEQ_NFC.getBytes(US_ASCII));
			
			byte[] byPayload = icapString;
			
			if (!isICAPFrame) {				
				return byPayload;
			}
			
			// Write Length
			byte[] lengthBytes = Util.getShortInC(byPayload.length);
			// Length field
			writeASCIIEncodedBinary(buffer, lengthBytes);
			
			// The raw payload goes between the hex length field and the CRC.
			buffer.write(byPayload);
			
			// Write CRC
			writeCRC(buffer);
			
			buffer.write(END);
			
			return buffer.toByteArray();
		} catch (Exception e) {
			log.error(e);
		}
		// Returns null on any exception; the getBroncoNFCConfiguration overloads check for this.
		return null;
	}
	
	/**
	 * Same frame as above, but the payload always comes from the string encoded as US-ASCII and is
	 * always framed.
	 */
	public static byte[] generateBroncoNFCPayloadFrame(String icapString) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(START);
			buffer.write(version);
			
			// Write Source
			buffer.write(SRC_NFC.getBytes(US_ASCII));
	
			// Write Destination
			buffer.write(DST_NFC.getBytes(US_ASCII));
			
			// Write Sequence
			buffer.write(SEQ_NFC.getBytes(US_ASCII));
			
			byte[] byPayload = icapString.getBytes(US_ASCII);
					
			// Write Length
			byte[] lengthBytes = Util.getShortInC(byPayload.length);
			// Length field
			writeASCIIEncodedBinary(buffer, lengthBytes);
			
			buffer.write(byPayload);
			
			// Write CRC
			writeCRC(buffer);
			
			buffer.write(END);
			
			return buffer.toByteArray();
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}
	
	private static void writeCRC(ByteArrayOutputStream buffer) throws IOException {
		// The CRC covers everything written so far except the leading START byte: version, source,
		// destination, sequence, length and payload. The buffer must hold at least one byte.
		byte[] byteArray = buffer.toByteArray();
		
		byte[] crcBytes = new byte[byteArray.length - 1];
		
		System.arraycopy(byteArray, 1, crcBytes, 0, byteArray.length - 1);
		
		int crc = NFCHelper.calculateCRC(crcBytes);
		byte[] CRCBytes = Util.getShortInC(crc);
		
		//Encode CRC as hex
		byte[] encodeHex = new Hex().encode(CRCBytes);
		// The CRC bytes are written as hex text, two lowercase characters per byte.
		buffer.write(encodeHex);
	}
	
	private static void writeASCIIEncodedBinary(ByteArrayOutputStream buffer, byte[] bs) {
		// Each byte becomes two lowercase hex characters. Because these are ASCII, writing each
		// char as one byte keeps its value.
		char[] encodeHex = Hex.encodeHex(bs);
		for (int i = 0; i < encodeHex.length; i++) {
			buffer.write(encodeHex[i]);
		}
	}
	
	/*
	 Card image layout:
	 2 bytes CRC over the rest of the image, followed by zeros up to 32 bytes,
	 a 16-byte header block (revision, data type, file type, 2-byte payload length),
	 32 zero bytes, then the payload, zero-padded to 3440 bytes in total.
	*/
	public static List<Byte> getBroncoNFCConfiguration(int rev, int dataType, int fileType, byte[] icapString, boolean isICAPFrame) {
		// An empty list stands for a frame that could not be built.
		byte[] payload = generateBroncoNFCPayloadFrame(icapString, isICAPFrame);
		if (payload != null) {
			return getBroncoNFCConfiguration(rev, dataType, fileType, payload);
		}
		
		return new ArrayList<Byte>();
	}

	public static List<Byte> getBroncoNFCConfiguration(int rev, int dataType, int fileType, String icapString) {
		byte[] payload = generateBroncoNFCPayloadFrame(icapString);
		if (payload != null) {
			return getBroncoNFCConfiguration(rev, dataType, fileType, payload);
		}
		
		return new ArrayList<Byte>();
	}
	
	public static List<Byte> getBroncoNFCConfiguration(int rev, int dataType, int fileType, byte[] payload) {
		
		// Decodes the payload with the platform default charset, for logging only.
		log.info("NFC Payload: " + new String(payload));
		
		// Layout by offset: 0 to 31 hold the CRC plus zeros, 32 to 47 the header block, 48 to 79
		// zeros, and the payload starts at offset 80.
		List<Byte> nfcContent = new ArrayList<Byte>();
		List<Byte> unused = new ArrayList<Byte>();
		for (int i = 0; i < 16; i++) {
			unused.add((byte) 0x00);
		}
		
		nfcContent.addAll(unused);
		nfcContent.addAll(unused);
		
		// File version
		nfcContent.add((byte)(rev & 0xff));
		// Data type
		nfcContent.add((byte)(dataType & 0xff));
		// File type
		nfcContent.add((byte)(fileType & 0xff));
	
		// Payload file length
		int length = payload.length;
		// The payload length is stored big-endian; for example, 300 becomes 0x01, 0x2C.
		nfcContent.add((byte)((length >> 8) & 0xFF));
		nfcContent.add((byte)(length & 0xFF));
		
		// Pad the rest of the header block
		for (int i = 5; i < 16; i++) {
			// The five header fields take indexes 0 to 4, so this fills indexes 5 to 15 of the
			// 16-byte header block.
			nfcContent.add((byte) 0x00);
		}
		
		nfcContent.addAll(unused);
		nfcContent.addAll(unused);
		
		// Payload
		for (byte by : payload) {
			nfcContent.add(by);
		}
		
		// Append other bytes for nfc content
		//Total size for Bronco Card 3440Bytes
		int totalSize = 3440;
		// Pads up to 3440 bytes. A payload longer than 3360 bytes (3440 − 80) gets no padding and
		// makes the image longer, and writeBytesToCard writes only its first 40 chunks.
		for (int i = nfcContent.size(); i < totalSize; i++) {
			nfcContent.add((byte) 0x00);
		}
		
		// Calculate the CRC
		byte[] byForCRC = new byte[nfcContent.size() - 2]; 
		// The CRC covers every byte from offset 2 onward, including the zero bytes 2 to 31.
		for (int i = 2; i < nfcContent.size(); i++) {
			byForCRC[i-2] = nfcContent.get(i);
		}
		
		int crcRet = Util.calculateCRC(0xFFFF, byForCRC);		
		
		// First two bytes are crc
		nfcContent.set(0, (byte) ((crcRet >> 8) & 0xFF));
		// The CRC is stored high byte first in bytes 0 and 1, which were reserved as zeros.
		nfcContent.set(1, (byte) (crcRet & 0xFF));
	
		return nfcContent;
	}
	
	/**
	 * Returns CAN_NOT_FOUND_CARD_WITH_NAME (0) when no terminal name matches and COMMAND_RESULT_ERROR
	 * (also 0) when listing the terminals, connecting or the transmit fails. Otherwise it returns
	 * COMMAND_RESULT_SUCCESS.
	 */
	public static int writeBytesToTerminal(String terminalName, byte[] content) {
		// Connects to the named reader and transmits one load-key command (FF 82 00 00 plus six
		// key bytes). The response is not evaluated, so any transmit that completes counts as
		// success.
		TerminalFactory factory = TerminalFactory.getDefault();
		Card card = null;
		try {			
			List<CardTerminal> terminals = factory.terminals().list();
			CardTerminal cardTerm = null;
			for (CardTerminal term : terminals) {
				if (term.getName().equals(terminalName)) {
					cardTerm = term;
					break;
				}
			}
			if (cardTerm == null) {
				return CAN_NOT_FOUND_CARD_WITH_NAME;
			}
			
			card = cardTerm.connect("*");
			
			CardChannel channel = card.getBasicChannel();

			ResponseAPDU r = null;
			
			//Load a 6-byte authentication key
		    byte[] loacAuthKeys = new byte[] {(byte)0xff,(byte)0x82,0x00,0x00,0x06,
					0x00,0x00,0x00,0x00,0x00,0x00 };   
			
		    CommandAPDU capdu = new CommandAPDU(loacAuthKeys);
		    r = channel.transmit(capdu);
		    
            r.getBytes();
            
		} catch (Exception e) {
			log.error("Error: " + e.getMessage());
			return COMMAND_RESULT_ERROR;
		} finally {
			// Runs on every exit path. The early return for an unknown name happens before card is
			// assigned, so there is nothing to disconnect in that case.
			if (card != null) {
				try {
					card.disconnect(false);
				} catch (CardException e) {
					log.error(e.getMessage());
				}
			}
		}

		return COMMAND_RESULT_SUCCESS;
	}
	
	public static int getIntResult(byte[] sw) {
		// Prints the status bytes to standard output. Anything other than exactly two bytes gives
		// ERROR.
		System.out.println("Integer Result:" + bytesToHex(sw));
		if (sw.length != 2) {
			return COMMAND_RESULT_ERROR;
		}
			
		   // The (byte) casts are needed because 0x90 and 0x81 are outside the signed byte range.
		   // An uncast comparison would sign-extend the byte to −112 or −127 and never match.
		   if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
			    return COMMAND_RESULT_SUCCESS;
		   } else if (sw[0] == 0x63 && sw[1] == 0x00) {
			    return COMMAND_RESULT_FAIL;
		   } else if (sw[0] == 0x6A && sw[1] == (byte) 0x81) {
			    return COMMAND_RESULT_NOT_SUPPORTED;
		   }
		   return COMMAND_RESULT_ERROR;
	 }	
	
	/**
	 * Takes SW1 and SW2 packed as SW1 × 256 + SW2, as in 0x9000.
	 */
	public static int getIntResult(int SW) {
	   if (SW == 0x9000) {
		    return COMMAND_RESULT_SUCCESS;
	   } else if (SW == 0x6300) {
		    return COMMAND_RESULT_FAIL;
	   } else if (SW == 0x6A81) {
		    return COMMAND_RESULT_NOT_SUPPORTED;
	   }

	   return COMMAND_RESULT_ERROR;
	}
	
	/**
	 * Takes SW1 and SW2 as ints from 0 to 255, as ResponseAPDU.getSW1 and getSW2 return them.
	 */
	public static int getIntResult(int sw1, int sw2) {
	   if (sw1 == 0x90 && sw2 == 0x00) {
		    return COMMAND_RESULT_SUCCESS;
	   } else if (sw1 == 0x63 && sw2 == 0x00) {
		    return COMMAND_RESULT_FAIL;
	   } else if (sw1 == 0x6A && sw2 == 0x81) {
		    return COMMAND_RESULT_NOT_SUPPORTED;
	   }

	   return COMMAND_RESULT_ERROR;
	}	
	
	/**
	 * Takes raw signed bytes, which is why 0x90 and 0x81 are cast.
	 */
	public static int getIntResult(byte sw1, byte sw2) {
	   if (sw1 == (byte) 0x90 && sw2 == 0x00) {
		    return COMMAND_RESULT_SUCCESS;
	   } else if (sw1 == 0x63 && sw2 == 0x00) {
		    return COMMAND_RESULT_FAIL;
	   } else if (sw1 == 0x6A && sw2 == (byte) 0x81) {
		    return COMMAND_RESULT_NOT_SUPPORTED;
	   }

	   return COMMAND_RESULT_ERROR;
	}	
	
	/**
	 * Computes the CRC over data[start..end] and returns it as two bytes, low byte first.
	 */
	public static byte[] addCRC(List<Byte> data, int start, int end) {
		// Starts the CRC at 0xFFFF. Each byte is XORed with the low CRC byte, mixed with its own
		// value shifted left by 4, then folded into the CRC through shifts of 8, 3 and −4.
		int wCRC = 0xFFFF;
		
		byte[] result = new byte[2];
		
	    // Both start and end are inclusive indexes into data.
	    for(int i = start; i <= end; i++) {
	    	byte b = data.get(i);
	    	
            b = (byte) (b ^ (wCRC & 0xFF));   
            b = (byte) (b ^ (b << 4));   
            wCRC = ((wCRC >> 8) ^ ((b & 0xFF) << 8 ) ^ ((b & 0xFF) << 3) ^ ((b & 0xFF) >> 4));
	    }
	    
        // The XOR also flips the upper bits, but only the low 16 bits are used below.
        wCRC = wCRC ^ 0xFFFFFFFF; 
        
        result[0] = (byte)(wCRC & 0xFF);
        result[1] = (byte)((wCRC >> 8) & 0xFF);
        
	    return result;
	}
	
	/**
	 * Same calculation and byte order as the list overload, taken over the whole array.
	 */
	public static byte[] addCRC(byte[] data) {
		int wCRC = 0xFFFF;
		
		byte[] result = new byte[2];
		
	    for (int i = 0; i < data.length; i++) {
	    	byte b = data[i];
	    	
          b = (byte) (b ^ (wCRC & 0xFF));   
          b = (byte) (b ^ (b << 4));   
          wCRC = ((wCRC >> 8) ^ ((b & 0xFF) << 8 ) ^ ((b & 0xFF) << 3) ^ ((b & 0xFF) >> 4));
	    }
	    
      wCRC = wCRC ^ 0xFFFFFFFF; 
      
      result[0] = (byte)(wCRC & 0xFF);
      result[1] = (byte)((wCRC >> 8) & 0xFF);
      
	    return result;
	}
	
	public static void main(String[] args) {	
		// Lists every reader holding a card, then only those whose ATR matches Mifare 1K.
		List<String> allTerminals = NFCHelper.getAllTerminalWithCard();
		System.out.println(allTerminals.toString());

		allTerminals = NFCHelper.getAllTerminalWithCard(CARDTYPE_Mifare1K);
		System.out.println(allTerminals.toString());

		// Uses the first matching reader. With no match, get(0) throws IndexOutOfBoundsException.
		NFCHelper nfc = new NFCHelper(allTerminals.get(0));
		nfc.open();
		System.out.println("FW: " + nfc.getReaderFWVersion());
		System.out.println("ATR:" + NFCHelper.bytesToHex(nfc.getATR()));
		
		String icapString = "<CONFIG USER> 4301=0102;2301=2311";
		// Builds the image with revision 0, data type 2 and file type 1, then writes it sector by
		// sector.
		List<Byte> content = getBroncoNFCConfiguration(0, 2, 1, icapString);
		int ret = nfc.writeBytesToCard(content);
		if (ret == COMMAND_RESULT_SUCCESS) {
			System.out.println("Write to blocks successfully.");
		} else {
			System.out.println("Write to blocks failed.");
		}
				
		nfc.close();
	}
	
		
	/**
	 * An inner, non-static class, so creating it needs an enclosing NFCHelper instance. It holds
	 * one status word pair.
	 */
	class CommandResult {
		private byte SW1;
		private byte SW2;
		
		public CommandResult(byte sw1, byte sw2) {
			SW1 = sw1;
			SW2 = sw2;
		}
		
		/**
		 * Uses the same status word mapping as getIntResult(byte, byte).
		 */
		public int getIntResult() {
			   if (SW1 == (byte) 0x90 && SW2 == 0x00) {
				    return COMMAND_RESULT_SUCCESS;
			   } else if (SW1 == 0x63 && SW2 == 0x00) {
				    return COMMAND_RESULT_FAIL;
			   } else if (SW1 == 0x6A && SW2 == (byte) 0x81) {
				    return COMMAND_RESULT_NOT_SUPPORTED;
			   } 
			    
			   	return COMMAND_RESULT_ERROR;
		}
		
		public String getStringResult() {
			List<String> ret = new ArrayList<String>();
			// The list positions match the result codes 0 to 3, so each message sits at the index
			// of its code.
			ret.add(0, "Error occues.");
			ret.add(1, "The operation is completed successfully.");
			ret.add(2, "The operation is failed.");
			ret.add(3, "Function not supported.");

			if (SW1 == (byte) 0x90 && SW2 == 0x00) {
				return ret.get(1);
		   } else if (SW1 == 0x63 && SW2 == 0x00) {
			   return ret.get(2);
		   } else if (SW1 == 0x6A && SW2 == (byte) 0x81) {
			   return ret.get(3);
		   } 
		    
		   	return ret.get(0);
		}
		
	}
	
}
