/*
 * Frames request messages for a device reached through an IXCommunicationLink, sends them, and
 * parses and CRC-checks the framed replies. Every framed exchange goes through sendMessage then
 * receiveMessage, wrapped by retry helpers that differ in attempt count and in whether they honour
 * the cancel flag. On top of these, getProperties builds "name?" queries, and getFile and putFile
 * move a file in chunks, chaining a running CRC across chunks. Progress and CRC are saved in the
 * recovery maps when a transfer fails part way, so a later call for the same link and file can
 * resume. The shared fields currentFileSize, maxFileSize and isCancel carry transfer state between
 * these calls.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.FileTransferRecoveryGetMap;
import com.raldavo.fm.util.FileTransferRecoveryPutMap;
import com.raldavo.fm.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 *          					<IXCommunicationLogic> 
 *           					
 *	PROGRAM DESCRIPTION:
 *	----------------------------------------------------------------
 * This program will handle the communication logic for communication with device. 
 * Error handling is also inbuilt in this program. 
 * Divide a file into chunk size and transfer to/from device.
 * 
 *                     
 *	PSEUDO-CODE:
 *	----------------------------------------------------------------
 * Inbuilt error handling (retry before throwing a communication error)
 * Divide the object into chunks (based on chunk size) for transfer to/from device
 * 
*/

public class IXCommunicationLogic {
	
	/**
	 * Frame delimiters: sendMessage writes them around each frame, and receiveMessage discards
	 * input until START.
	 */
	private static final char START = '<';
	private static final char END = '>';
	/**
	 * Written right after START in every outgoing frame; writeCRC skips only START, so this byte
	 * is inside the CRC.
	 */
	private static final char version = 'b';
	public static final String US_ASCII="US-ASCII";
	public static final int ASCIIMODE=0;

	/**
	 * Supplies the input and output streams and the timeout; close releases it.
	 */
	private IXCommunicationLink link;
	
	/**
	 * Used three ways in putFile: as the read buffer size, as the chunk size announced to the
	 * device, and so as the step between offsets; set it before calling putFile.
	 */
	private int CHUNK_SIZE = 460;			//chunk size to divide the object/file

	/**
	 * Total attempts, not extra attempts, in sendAndReceiveMessageForDevice and
	 * sendAndReceiveMessageWithoutCheckingCancelStatus.
	 */
	private int MAX_RETRIES = 3;			//number of retry if not received proper response from device

	private int TIMEOUT = 10000;				//time for expected response from device
	
	/**
	 * Bytes confirmed so far in the running transfer; stored in the recovery maps when a transfer
	 * fails part way.
	 */
	private int currentFileSize = 0;
	
	/**
	 * Nothing here clears it; while it is set, sendAndReceiveMessageForDevice and both transfer
	 * loops stop with the cancel exception.
	 */
	private boolean isCancel;
	
	/**
	 * Total size of the current transfer; it keeps this start value only until getFile or putFile
	 * sets it.
	 */
	private int maxFileSize=100;
	
	Logger log = Logger.getLogger("IXCommunicationLogic");

	/**
	 * constructor
	 * @param link
	 */
	public IXCommunicationLogic(IXCommunicationLink link) {
		this.link = link;
        
		// Integer.valueOf throws NumberFormatException when the TIME_OUT property is missing or
		// not numeric, so construction fails; the setter then pushes the value to the link.
		TIMEOUT = Integer.valueOf(Util.getIXProperty("TIME_OUT"));
		setTIMEOUT(TIMEOUT);
	}
	
	/**
	 * calculate crc 
	 * @param byteArray
	 * @return calculated crc integer value
	 */
	protected int calculateCRC(byte[] byteArray){
		// Same 0xFFFF seed that getFile and putFile use to start their chained file CRCs.
		int crcInitial=0xFFFF;
		return Util.calculateCRC(crcInitial,byteArray);
	}
	
	
	/**
	 * Close link
	 */
	public void close(){
		if(link!=null){
			link.close();
		}
	}
	


	/**
	 * @return the cHUNK_SIZE
	 */
	public int getCHUNK_SIZE() {
		return CHUNK_SIZE;
	}

	/**
	 * @return the currentFileSize
	 */
	public int getCurrentFileSize() {
		return currentFileSize;
	}

	/**
	 * Get device property
	 * @param property
	 * @return response payload
	 * @throws FMApplicationException 
	 */	
	public byte[] getProperties(String[] property) throws FMApplicationException{		
		
		// Joins the names as queries, e.g. {"A","B"} gives "A?;B?"; an empty array sends an empty
		// payload.
		StringBuffer strb=new StringBuffer();
		
		for (int i = 0; i <property.length; i++) {
			strb.append(property[i]);
			strb.append("?");
			
			if(i<property.length-1){
				strb.append(";");
			}
		}	
		
		// Stays empty if US-ASCII encoding fails; device errors are thrown, not swallowed.
		byte[] payLoad=new byte[0];

		try {
			payLoad = strb.toString().getBytes(US_ASCII);
			payLoad = sendAndReceiveMessage(payLoad);
			
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
			
		}
		
		return payLoad;
		
	}
	
	/**
	 * Get device property
	 * @param property
	 * @return response payload
	 * @throws FMApplicationException 
	 */	
	public byte[] getPropertiesWithLessRetry(String[] property) throws FMApplicationException{		
		
		// Same query as getProperties, but sent with two attempts, no cancel check, and any
		// encoding failure returns an empty array without logging.
		StringBuffer strb=new StringBuffer();
		
		for (int i = 0; i <property.length; i++) {
			strb.append(property[i]);
			strb.append("?");
			
			if(i<property.length-1){
				strb.append(";");
			}
		}	
		
		byte[] payLoad=new byte[0];

		try {
			payLoad = strb.toString().getBytes(US_ASCII);
			payLoad = sendAndReceiveMessageForDeviceWithLessRetry("C0",payLoad);
			
		} catch (UnsupportedEncodingException e) {
			
		}
		
		return payLoad;
		
	}
		
	
	/**
	 * Get device file and save to path specified
	 * @param file
	 * @param targetAddress
	 * @param fileObject 
	 * @throws FMApplicationException 
	 */
	public void getFile(String file, String targetAddress,File fileObject) throws FMApplicationException {				
		
			         
		BufferedOutputStream fos=null;
		// Running CRC over every body byte received so far; each chunk request carries it back to
		// the device.
		int crc = 0xFFFF;
		
		try {					
					
			// Holds {received size, CRC, total size} as strings when an earlier getFile of this
			// file on this link failed part way.
			String[] data=FileTransferRecoveryGetMap.getForSerialNumberAndFileIndex(link,file);					
					
			StringBuffer command=new StringBuffer();	
			byte[] payLoad=null;
			int currentSize=0;
			int currentCRC=0;
			int maxSize=0;								
			
			if(data!=null){//recovery			

				currentSize=Integer.valueOf(data[0]);
				currentCRC=Integer.valueOf(data[1]);
				maxSize=Integer.valueOf(data[2]);
				int crc2=Util.getCRCFromFile(fileObject);
				
				// Resumes only when the local file still has exactly the recorded length and its
				// CRC matches the stored one; otherwise the file is truncated and the transfer
				// restarts.
				if(currentSize>0&&currentSize==fileObject.length()&&currentCRC==crc2){
					fos=new BufferedOutputStream(new FileOutputStream(fileObject,true));
					maxFileSize=maxSize;					
					currentFileSize=currentSize;	
					crc=currentCRC;
					command.setLength(0);
					command.append(file);
					command.append('?');
					// The resume request is "file?<hex offset>,<hex CRC>", the same shape as the
					// follow-up requests in the loop.
					byte[] currentSizeHex = Util.getLongInC(currentSize);					
					byte[] crcHex = Util.getShortInC(crc);					
					command.append(Hex.encodeHex(currentSizeHex));
					command.append(',');
					command.append(Hex.encodeHex(crcHex));
				}else{
					fos=new BufferedOutputStream(new FileOutputStream(fileObject));
					command.append(file);
					command.append('?');
					payLoad = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));	
					// A reply shorter than five bytes is treated as no size and is resent once
					// before giving up.
					if(payLoad.length<5){
						payLoad = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
						if(payLoad.length<5){
				        	log.error("can not read file="+file);
				        	throw new FMApplicationException("FileTransferError");
						}
					}
					byte[] hex = Util.getSize(payLoad);
		        	maxSize=Util.getIntFromHexText(hex);
					// A zero size leaves an empty local file and returns at once; the finally
					// block still closes the stream, but the recovery entry is not reset.
					if(maxSize==0){
						return;
					}else{
						maxFileSize=maxSize;
						currentFileSize=0;
						command.setLength(0);
						command.append(file);
						// The first chunk request asks from offset 0 with the CRC seed.
						command.append("?0000,FFFF");
					}
		        	
				}
				
			}else{
				// Same fresh-start path as the recovery mismatch case above.
				fos=new BufferedOutputStream(new FileOutputStream(fileObject));
				command.append(file);
				command.append('?');
				payLoad = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));	
				if(payLoad.length<5){
					payLoad = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
					if(payLoad.length<5){
			        	log.error("can not read file="+file);
			        	throw new FMApplicationException("FileTransferError");
					}
				}
				byte[] hex = Util.getSize(payLoad);
	        	maxSize=Util.getIntFromHexText(hex);
				if(maxSize==0){
					return;
				}else{
					maxFileSize=maxSize;
					currentFileSize=0;
					command.setLength(0);
					command.append(file);
					command.append("?0000,FFFF");
				}
				
			}
			
			
			do {
				
				payLoad = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));				
         	      
				byte[] hex = Util.getSize(payLoad);
	        	// The device reports the offset reached after this chunk, which becomes the offset
	        	// of the next request.
	        	currentSize=Util.getIntFromHexText(hex);			
				
				int deviceCRC=Util.getIntFromHexText(Util.getCRC(payLoad));
				byte[] fileBody=Util.getFileBody(payLoad);
				
				// Chains onto the previous value, so the CRC covers the whole file from the start,
				// not just this chunk.
				crc = Util.calculateCRC(crc,fileBody);
				
				// On mismatch the bare file index is sent to the device before throwing, and
				// nothing of this chunk is written.
				if(deviceCRC!=crc){
					
					//send the file index to the device before aborting
					sendMessage(targetAddress,file.getBytes(US_ASCII));					
					log.error("cal crc="+crc);														
					log.error("file body="+new String(fileBody,US_ASCII));						
					log.error("File CRC wrong");	
					throw new FMApplicationException("DeviceCommunicationCRCError");		
					
				}
				
				fos.write(fileBody);
								
				// Next request, e.g. after 460 bytes: file, '?', hex of 460, ',', hex of the
				// running CRC.
				command.setLength(0);
				command.append(file);
				command.append('?');
				byte[] arr1 = Util.getLongInC(currentSize);					
				byte[] arr2 = Util.getShortInC(crc);					
				command.append(Hex.encodeHex(arr1));
				command.append(',');
				command.append(Hex.encodeHex(arr2));
				
				currentFileSize=currentSize;	
				
			} while (currentSize<maxSize&&!isCancel);	
			
			
			fos.flush();
			
		} catch (Exception e) {

			// Only FMApplicationException failures, including cancel, record recovery data; the
			// partial file is flushed so its length matches the saved size.
			if(e instanceof FMApplicationException){

				// No entry is saved once the offset reached the total size.
				if(currentFileSize>=0&&currentFileSize<maxFileSize){
					
					FileTransferRecoveryGetMap.putForSerialNumberAndFileIndex(link,file,new String[]{String.valueOf(currentFileSize),String.valueOf(crc),String.valueOf(maxFileSize)});
					
					try {
						fos.flush();
					} catch (IOException e1) {
						log.error("Error: ", e);
					}
				}
				
				throw (FMApplicationException)e;
				
			}
			
        	// Any other exception ends as FileTransferError with no recovery entry saved.
        	throw new FMApplicationException("FileTransferError");
		} finally{
			
			try {
	        	if(fos!=null){
	        		fos.close();
	        	}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
			
		}	
		
		// The recovery entry is cleared only on a finished, uncancelled transfer; a cancel throws
		// after the file is closed.
		if(!isCancel){
			FileTransferRecoveryGetMap.resetForSerialNumberAndFileIndex(link,file);
		}else{
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}

	}

	/**
	 * @return the maxFileSize
	 */
	public int getMaxFileSize() {
		return maxFileSize;
	}

	
	
	/**
	 * Put file
	 * @param targetAddress
	 * @param fileIndex
	 * @param fileBody
	 * @throws FMApplicationException
	 */
	public void putFile(String targetAddress, String fileIndex,byte[] fileBody) throws FMApplicationException {
		
		int crcInitial=0xFFFF;
		int crc=crcInitial;
		// CRC after the last chunk sent; this value goes into the recovery entry.
		int lastSuccessfulCRC=crcInitial;
		
		try {
			
			// Holds {file index, sent size, CRC} when an earlier putFile on this link failed part
			// way; one entry per link.
			String[] data=FileTransferRecoveryPutMap.getForLink(link);
			
			maxFileSize=fileBody.length;
			currentFileSize=0;
			ByteArrayOutputStream osTemp = new ByteArrayOutputStream();
			ByteArrayInputStream textInputStream = new ByteArrayInputStream(fileBody);
			int read = 0;
			final byte[] bytes = new byte[CHUNK_SIZE];
			int totalSize=0;
			StringBuffer command=new StringBuffer();
			
			if(data!=null&&fileIndex.equals(data[0])){//recovery	
				int currentSize=Integer.valueOf(data[1]);
				int currentCRC=Integer.valueOf(data[2]);			
				// A stored size larger than the body makes arraycopy throw, which ends as
				// FileTransferError.
				byte[] temp=new byte[currentSize];					     	      
				System.arraycopy(fileBody, 0, temp, 0, currentSize);
				int crc2=Util.calculateCRC(crcInitial, temp);
				// Resumes only when the first currentSize bytes still give the stored CRC; the
				// skipped bytes are not announced again.
				if(currentSize>0&&crc2==currentCRC){		
					
					textInputStream.skip(currentSize);
					crc=currentCRC;
					totalSize=currentSize;
				}else{

					// Announcement "index=<hex length>,<hex chunk size>,<hex checksum>" precedes
					// the chunks of a fresh transfer.
					command.append(fileIndex);
					command.append("=");
					int noOfBytes=fileBody.length;
					byte[] bytes1 = Util.getLongInC(noOfBytes);
					
					command.append(Hex.encodeHex(bytes1));
					command.append(",");
					byte[] bytes2 = Util.getShortInC(CHUNK_SIZE);
					
					command.append(Hex.encodeHex(bytes2));
					command.append(",");
					byte[] bytes3 = Util.calculateChecksum(fileBody);					
					command.append(Hex.encodeHex(bytes3));	
					
					byte[] responseData = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
					
					// A reply shorter than five bytes is resent once before the transfer fails.
					if(responseData.length<5){
						responseData = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
						if(responseData.length<5){
				        	log.error("can not write file="+fileIndex);
				        	throw new FMApplicationException("FileTransferError");
						}
					}
				}
			}else{
				command.append(fileIndex);
				command.append("=");
				int noOfBytes=fileBody.length;
				byte[] bytes1 = Util.getLongInC(noOfBytes);
				
				command.append(Hex.encodeHex(bytes1));
				command.append(",");
				byte[] bytes2 = Util.getShortInC(CHUNK_SIZE);
				
				command.append(Hex.encodeHex(bytes2));
				command.append(",");
				byte[] bytes3 = Util.calculateChecksum(fileBody);					
				command.append(Hex.encodeHex(bytes3));	
				
				byte[] responseData = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
				
				if(responseData.length<5){
					responseData = sendAndReceiveMessageForDevice(targetAddress,command.toString().getBytes(US_ASCII));
					if(responseData.length<5){
						log.error("can not write file="+fileIndex);
			        	throw new FMApplicationException("FileTransferError");
					}
				}
			}		
			
			
			// Prefix reused for every chunk message.
			command.setLength(0);
			command.append(fileIndex);
			command.append("=");
			// With a 1000-byte body and CHUNK_SIZE 460, chunks of 460, 460 and 80 bytes go out
			// with totals 460, 920 and 1000.
			while ((read = textInputStream.read(bytes)) > 0&&!isCancel) {
				byte[] chunk = new byte[read];
				System.arraycopy(bytes, 0, chunk, 0, read);				
				osTemp.reset();
				osTemp.write(command.toString().getBytes(US_ASCII));				
				totalSize=totalSize+read;
				// The total carried is the offset after this chunk, not before it.
				writeASCIIEncodedBinary(osTemp,Util.getLongInC(totalSize));				
				osTemp.write(',');
				crc=Util.calculateCRC(crc,chunk);
				writeASCIIEncodedBinary(osTemp,Util.getShortInC(crc));
				osTemp.write(',');
				// The chunk goes out as raw bytes after the hex total and CRC.
				osTemp.write(chunk);						
				
				byte[] responseData = sendAndReceiveMessageForDevice(targetAddress,osTemp.toByteArray());
				// Unlike the announcement, a short chunk reply is not resent.
				if(responseData.length<5){
		        	log.error("can not write file="+fileIndex);
		        	throw new FMApplicationException("FileTransferError");
				}
				// Progress is recorded before the device CRC is compared.
				currentFileSize=totalSize;
				lastSuccessfulCRC=crc;
				int deviceCRC=Util.getIntFromHexText(Util.getCRC(responseData));
				
				if(deviceCRC!=crc){					
					log.debug("cal CRC="+crc);
					log.debug("receivedCRC="+deviceCRC);
					log.error("File CRC wrong");	
					throw new FMApplicationException("DeviceCommunicationCRCError");	
				}
			}
			
			// Also reached when the loop ends because of cancel, so the recovery entry is cleared
			// before the cancel exception below.
			FileTransferRecoveryPutMap.resetForSerialNumber(link);
			
		} catch (Exception e) {
			
			if(e instanceof FMApplicationException){
				
				// Only a transfer that stopped short of the full body saves a recovery entry.
				if(currentFileSize>=0&&currentFileSize<maxFileSize){
					
					FileTransferRecoveryPutMap.putForSerialNumber(link,new String[]{fileIndex,String.valueOf(currentFileSize),String.valueOf(lastSuccessfulCRC)});
					
				}
				
				throw (FMApplicationException)e;
				
			}
        	throw new FMApplicationException("FileTransferError");
		}		
		if(isCancel){
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}
	}
	
	
	/**
	 * Receive proprietary message
	 * @return message byte[] without header
	 * @throws Exception
	 */
	public byte[] receiveMessage() throws Exception {
		// Reads one framed reply: 11 header bytes after START, then payload, CRC and one more
		// byte.
		InputStream inputStream = link.getInputStream();	      	    
		    
	    //wait for start character
	    int ich = inputStream.read();	      	  
	    // Skips bytes until START; if nothing is left to read after the scan, the reply counts as
	    // timed out.
	    while ((ich != START)&&inputStream.available()>0){
	      ich = inputStream.read();	      	      
	    }	      	
	    if(inputStream.available()==0){
	    	log.error("time out");
	    	throw new Exception("time out");
	    }
	    ByteArrayOutputStream stream=new ByteArrayOutputStream();
      
	    // Header: version, then six bytes whose last two hold the ack code, then four hex length
	    // characters.
	    byte[] bytes1 = new byte[11];
	    inputStream.read(bytes1);
	    stream.write(bytes1);
	    byte[] headerTemp=new byte[6];
	    System.arraycopy(bytes1, 1, headerTemp, 0, 6);
	    
	      byte[] response=new byte[2];			      
	      // Header bytes 5 and 6 hold the ack code in hex; zero means the device refused the
	      // request.
	      response[0]=headerTemp[4];
	      response[1]=headerTemp[5];
	      int ack=Util.getIntFromHexText(response);
	      
	      byte[] lengthBytes=new byte[4];
	      System.arraycopy(bytes1, 7, lengthBytes, 0, 4);
	      int length=Util.getIntFromHexText(lengthBytes);	      
	      
	      // Five bytes follow the payload: four hex CRC characters and one trailing byte.
	      byte[] rest=new byte[length+5];
	      inputStream.read(rest);
	      byte[] payload=new byte[length];
          System.arraycopy(rest, 0, payload, 0, length);
	      stream.write(payload);
	      
	      byte[] crcBytes=new byte[4];
	      System.arraycopy(rest, length, crcBytes, 0, 4);
	      int crc=Util.getIntFromHexText(crcBytes);
	      
	      // The CRC covers the 11 header bytes and the payload, matching what writeCRC covers on
	      // the sending side.
	      int calCrc=calculateCRC(stream.toByteArray());
	      
	      if(calCrc!=crc){
	      	  log.error("CRC wrong");
	      	  throw new Exception("CRC wrong");
	      }
	      
		  // Leftover input is discarded so it cannot mix into the next reply.
		  int n = inputStream.available();
		  if (n > 0) {
		      byte [] b = new byte [n];
		      inputStream.read(b);
		  }        
        
        stream.write(crcBytes);
        	      
	      // The NAK check runs only after the CRC passed.
	      if(ack==0){
	    	log.error("NAKed");
	      	throw new Exception("NAKed");
	      }
	      
	      return payload;

	}
	
	
	/**
	 * Receive plain message 
	 * @return message byte[] 
	 * @throws Exception
	 */
	public byte[] receivePlainMessage(int responseLength) throws Exception {
		InputStream inputStream = link.getInputStream();

		// The result always has responseLength bytes; a short read leaves zeros at the end.
		byte[] ch = new byte[responseLength];		

		// Only a read of zero bytes counts as timeout; end of stream (-1) does not.
		if(inputStream.read(ch)==0){
			throw new Exception("time out");
		}
	      int n = inputStream.available();
	      if (n > 0) {
	      	  byte [] b = new byte [n];
	          inputStream.read(b);
	      }
		return ch;
	}
	
	
	public byte[] sendAndReceiveDongleMessage(byte[] payLoad) throws FMApplicationException{
		
		// Same retrying exchange as the other helpers, sent to address "02".
		return sendAndReceiveMessageForDevice("02",payLoad);
	}
	

	/**
	 * Send message to the default device address "C0"
	 * @param payLoad
	 * @return response payload
	 * @throws FMApplicationException 
	 */
	public byte[] sendAndReceiveMessage(byte[] payLoad) throws FMApplicationException{
		
		return sendAndReceiveMessageForDevice("C0",payLoad);
	}

	
	/**
	 * Send message to the default device address "C0" with retries, ignoring the cancel flag
	 * @param payLoad
	 * @return response payload
	 * @throws FMApplicationException 
	 */
	
	public byte[] sendAndReceiveMessageWithoutCheckingCancelStatus(byte[] payLoad) throws FMApplicationException{
		
		byte[] responseMsg=null;
		// Same loop as sendAndReceiveMessageForDevice but without the cancel check, so it still
		// works after setCancel(true).
		for (int i = 0; i < MAX_RETRIES; i++) {			
			
            try {           	

            	sendMessage("C0",payLoad);
            	responseMsg = receiveMessage();         
                return responseMsg;
            }catch (Exception e1) {  
            	String s=e1.getMessage();
            	log.error(s);
                // This write failure stops further attempts at once.
                if (s!=null&&s.equals("Input/output error in writeArray")) {
                    break;
                }
            }
        }	
		throw new FMApplicationException("DeviceCommunicationError",new String[]{Devices.getText(Devices.IX)});
		 
	}
	
	
	public String getPropertyForDevice(String targetAddress,String property){
		String value="";
		try {
		byte[] responseMsg = sendAndReceiveMessageForDevice(targetAddress,(property+"?").getBytes(US_ASCII));
		// Returns the text after the first '=' of the reply, trimmed; any failure, including a
		// reply without '=', yields "".
		value=new String(responseMsg, US_ASCII).split("=")[1].trim();
		} catch (Exception e) {			
			log.error("Error: ", e);
		}     
		return value;
	}

	
	/**
	 * Send message to the given device address with retries
	 * @param payLoad
	 * @return response payload
	 * @throws FMApplicationException 
	 */
	
	public byte[] sendAndReceiveMessageForDevice(String targetAddress,byte[] payLoad) throws FMApplicationException{
		
		byte[] responseMsg=null;
		// Cancel is checked before each attempt, so it can interrupt between retries.
		for (int i = 0; i < MAX_RETRIES; i++) {			
			if(isCancel){
				throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
			}
            try {           	
            	sendMessage(targetAddress,payLoad);
            	responseMsg = receiveMessage();         
                return responseMsg;
            }catch (Exception e1) {  
            	String s=e1.getMessage();
            	log.error(s);
                // A failed link write ends the retries early; every other failure is retried until
                // attempts run out.
                if (s!=null&&s.equals("Input/output error in writeArray")) {
                    break;
                }
            }
        }	
		throw new FMApplicationException("DeviceCommunicationError",new String[]{Devices.getText(Devices.IX)});
		 
	}
	
	public byte[] sendAndReceiveMessageForDeviceWithLessRetry(String targetAddress,byte[] payLoad) throws FMApplicationException{
		
		byte[] responseMsg=null;
		// Two attempts, no cancel check, and no early stop on write errors.
		for (int i = 0; i < 2; i++) {			
			
            try {           	
            	sendMessage(targetAddress,payLoad);
            	responseMsg = receiveMessage();         
                return responseMsg;
            }catch (Exception e1) {  
            	log.error("Error: ", e1);
            	
            }
        }	
		throw new FMApplicationException("DeviceCommunicationError",new String[]{Devices.getText(Devices.IX)});
		 
	}
	
	public byte[] sendAndReceiveMessageForDeviceWithoutRetry(String targetAddress,byte[] payLoad) throws FMApplicationException{
		
		byte[] responseMsg=null;
       // A single attempt; any failure becomes DeviceCommunicationError.
       try {           	
    	   sendMessage(targetAddress,payLoad);
    	   responseMsg = receiveMessage();         

        }catch (Exception e1) {  
        	throw new FMApplicationException("DeviceCommunicationError",new String[]{Devices.getText(Devices.IX)});
        	
        }
		 
	
		return responseMsg;
		 
	}
	

	/**
	 * Send plain message and read the response, reading once more on failure
	 * @param payLoad
	 * @return response message
	 * @throws Exception
	 */
	public byte[] sendAndReceivePlainMessage(byte[] payLoad,int responseLength) throws Exception{
		
		byte[] responseMsg=null;

		sendPlainMessage(payLoad);
		
        try {
        	responseMsg = receivePlainMessage(responseLength);
        } catch (Exception e) {
			log.error("Error: ", e);
			// The second read does not resend the request.
			responseMsg = receivePlainMessage(responseLength);
			
		}
		return responseMsg;
	}
	

	/**
	 * Send proprietary message
	 * 
	 * @param payLoad
	 * @return proprietary message with header
	 * @throws IOException
	 */
	public byte[] sendMessage(String targetAddress,byte[] payLoad) throws IOException {

		InputStream inputStream = link.getInputStream();	      	    
	    // Drops stale input before sending, so receiveMessage sees only the reply to this frame.
	    inputStream.skip(inputStream.available());
		
		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		hb.write(START);
		hb.write(version);

		// The payload length goes into the header as hex digits, the form receiveMessage parses.
		byte[] bytes1 = Util.getShortInC(payLoad.length);
		hb.write("01".getBytes(US_ASCII));
		hb.write(targetAddress.getBytes(US_ASCII));
		hb.write("01".getBytes(US_ASCII));
		// Header after '<': version, "01", target address, "01", payload length in hex.
		writeASCIIEncodedBinary(hb,bytes1);

		hb.write(payLoad);
		// Needs the frame in the buffer up to here, since the CRC covers everything after START.
		writeCRC(hb);

		hb.write(END);
		
		byte[] byteArray = hb.toByteArray();
		
		// A frame whose length is a multiple of 64 gets one zero byte appended, e.g. a 64-byte
		// frame goes out as 65 bytes.
		if (byteArray.length % 64 == 0){
			hb.write(new byte[] { 0 });
		}	
		byteArray=hb.toByteArray();

		OutputStream oi = null;

		oi = link.getOutputStream();

		oi.flush();

		hb.writeTo(oi);

		hb.flush();
		
		oi.flush();

		// Returns the bytes as sent, padding included.
		return byteArray;
	}


	/**
	 * Send plain message, padded with a zero byte when its length is a multiple of 64
	 * 
	 * @param payLoad
	 * @throws IOException
	 */
	public void sendPlainMessage(byte[] payLoad) throws IOException {
		

		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		hb.write(payLoad);

		byte[] byteArray = hb.toByteArray();
		
		// An empty payload also counts as a multiple of 64, so a single zero byte is sent.
		if (byteArray.length % 64 == 0){
			hb.write(new byte[] { 0 });
		}	

		OutputStream oi = null;
		
		oi = link.getOutputStream();

		// Unlike sendMessage, the output stream is not flushed here.
		hb.writeTo(oi);

	}
	
	
	public IXCommunicationLink getLink() {
		return link;
	}

	/**
	 * setting chunk data size before send read/write message to device
	 * @param cHUNK_SIZE the cHUNK_SIZE to set
	 */
	public void setCHUNK_SIZE(int cHUNK_SIZE) {
		CHUNK_SIZE = cHUNK_SIZE;
	}

	/**
	 * setting timeout for expected response from device
	 * @param tIMEOUT the tIMEOUT to set
	 */
	public void setTIMEOUT(int tIMEOUT) {
		TIMEOUT = tIMEOUT;
		// Needs a non-null link; the value is applied to the link at once.
		link.setTimeout(TIMEOUT);
	}
	


	private void writeASCIIEncodedBinary(ByteArrayOutputStream os, byte[] bytes1) {
		// Writes each byte as two lowercase hex characters, e.g. {0x01,0xCC} gives "01cc".
		char[] hexChars = Hex.encodeHex(bytes1);					
		for (int i = 0; i < hexChars.length; i++) {
			os.write(hexChars[i]);
		}
		
	}


	private void writeCRC(ByteArrayOutputStream stm) throws IOException {
		
		byte[] byteArray=stm.toByteArray();
		// Skips START so the CRC starts at the version byte.
		byte[] temp=new byte[byteArray.length-1];
		System.arraycopy(byteArray, 1, temp, 0, byteArray.length-1);
		
		int crc = calculateCRC(temp);
		byte[] crcBytes = Util.getShortInC(crc);
		byte[] data = new Hex().encode(crcBytes);
		stm.write(data);
		
	}


	/**
	 * @param isCancel the isCancel to set
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}


	/**
	 * Reset the transferred file size
	 */
	public void reset() {
		// Only the progress counter is cleared; maxFileSize, the cancel flag and the recovery maps
		// are left as they are.
		currentFileSize = 0;
		
	}	

	

}
