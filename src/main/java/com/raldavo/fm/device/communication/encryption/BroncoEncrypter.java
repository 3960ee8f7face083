/*
 * Runs a 32-round block cipher over char arrays in place, using the four key fields as its key.
 * Each packet method packs every 8 chars into two big-endian 32-bit words held in longs, runs
 * Encrypt or Decrypt on that pair, and unpacks the result into the same positions. Every step is
 * masked with CUT so that the longs behave like unsigned 32-bit integers. The length must be a
 * multiple of 8 and must not exceed the array length, or indexing goes out of bounds.
 */
package com.raldavo.fm.device.communication.encryption;

/// Bronco Encryption 
///
/// Encrypts and decrypts data in place in blocks of 8 bytes (two 32 bit words).

public class BroncoEncrypter {

    // Key words of the cipher
    private long CRC_ENCRYPTION_KEY_0 = Long.parseUnsignedLong("0");
    private long CRC_ENCRYPTION_KEY_1 = Long.parseUnsignedLong("0");               
    private long CRC_ENCRYPTION_KEY_2 = Long.parseUnsignedLong("0");
    private long CRC_ENCRYPTION_KEY_3 = Long.parseUnsignedLong("0");

    /**
     * 2^32 - 1; a bitwise AND with this value keeps only the low 32 bits.
     */
    private long CUT = Long.parseUnsignedLong("4294967295");
    
    public char[] DecryptPacket(char[] pc_BinaryData, int u32_Length)
    {
        long u32_Data[] = new long[2];
        int u32_Index;

        for (u32_Index = 0; u32_Index < u32_Length; u32_Index+=8)
        {
            // Unlike EncryptPacket, the chars are not masked to 8 bits here, so every input char
            // must already lie between 0 and 255. For example, chars 0x12, 0x34, 0x56 and 0x78
            // pack to 0x12345678.
            u32_Data[0] = (( pc_BinaryData[u32_Index + 0] << 24 ) | ( pc_BinaryData[u32_Index + 1] << 16 ) | ( pc_BinaryData[u32_Index + 2] << 8 ) | ( pc_BinaryData[u32_Index + 3] )) & CUT;
            u32_Data[1] = (( pc_BinaryData[u32_Index + 4] << 24 ) | ( pc_BinaryData[u32_Index + 5] << 16 ) | ( pc_BinaryData[u32_Index + 6] << 8 ) | ( pc_BinaryData[u32_Index + 7] )) & CUT;
            
            // Decrypt changes the array passed to it and returns that same array.
            u32_Data = Decrypt(u32_Data);

            pc_BinaryData[u32_Index + 0] = (char) ((u32_Data[0] >> 24) & 0xff);
            pc_BinaryData[u32_Index + 1] = (char) ((u32_Data[0]  >> 16) & 0xff);                     
            pc_BinaryData[u32_Index + 2] = (char) ((u32_Data[0]  >> 8 ) & 0xff);                 
            pc_BinaryData[u32_Index + 3] = (char) (u32_Data[0] & 0xff);        
            pc_BinaryData[u32_Index + 4] = (char) ((u32_Data[1] >> 24) & 0xff);
            pc_BinaryData[u32_Index + 5] = (char) ((u32_Data[1]  >> 16) & 0xff);                     
            pc_BinaryData[u32_Index + 6] = (char) ((u32_Data[1]  >> 8 ) & 0xff);                 
            pc_BinaryData[u32_Index + 7] = (char) (u32_Data[1] & 0xff);        
        }
        return(pc_BinaryData);
    }
    
    
    private long[] Decrypt(long[] au32_Value)
    {
        long v0 = au32_Value[0];
        long v1 = au32_Value[1]; 

        // Starts at the value the encryption sum reaches after 32 additions of delta: 32 ×
        // 2654435769 mod 2^32 = 3337565984.
        long sum = Long.parseUnsignedLong("3337565984");
        long delta = Long.parseUnsignedLong("2654435769");
        
        for(int u32_Index = 0; u32_Index < 32 ; u32_Index++)         // basic cycle start
        {       
        	// mask results to 32 bits to emulate unsigned arithmetic
            long a1 = (( v0 <<  4) &CUT);
            long a2 = (( a1  + CRC_ENCRYPTION_KEY_2  ) &CUT);

            long a3 = (( v0 + sum ) &CUT);

            long a4 = (( v0 >> 5 ) &CUT);
            long a5 = (( a4  + CRC_ENCRYPTION_KEY_3  ) &CUT);

            long a6 = (( a2  ^ a3  ) &CUT);
            long a7 = (( a6  ^ a5 ) &CUT);
        	// Undoes the v1 update of an encryption round first, because encryption changes v1
        	// after v0.
        	v1 = ((v1 - a7 )) &CUT;

            long a8 = (( v1  << 4) &CUT);
            long a9 = (( a8  + CRC_ENCRYPTION_KEY_0  ) &CUT);

            long a10= (( v1  + sum ) &CUT);

            long a11= (( v1  >> 5) &CUT);
            long a12= (( a11 + CRC_ENCRYPTION_KEY_1 ) &CUT);

            long a13= (( a9  ^ a10 ) &CUT);
            long a14= (( a13 ^ a12 ) &CUT);            
        	// Reverses the v0 update of the same round using the v1 just restored, so both halves
        	// are restored in the reverse of the order encryption used.
        	v0 = (( v0 - a14   )) &CUT;

        	// Stepping sum back by delta matches the sum used by the previous encryption round.
        	sum = ((sum - delta )) &CUT;
        }
        au32_Value[0] = v0;                // a 64 bit VALUE in 2 32 bit pieces
        au32_Value[1] = v1; 
        return(au32_Value);
    }
    
    public char[] EncryptPacket(char[] puc_src_address, int u32_size)
    {
        int u32_Counter;
        long[] u32_data = new long[2];

        for( u32_Counter = 0; u32_Counter < u32_size ; u32_Counter+=8)      // cycle through the blocks of 8 bytes
            {
            u32_data[0] = ((puc_src_address[u32_Counter + 0] & 0xff) << 24 | (puc_src_address[u32_Counter + 1] & 0xff) << 16 | (puc_src_address[u32_Counter + 2] & 0xff) << 8 | (puc_src_address[u32_Counter + 3] & 0xff)) & CUT;
            u32_data[1] = ((puc_src_address[u32_Counter + 4] & 0xff) << 24 | (puc_src_address[u32_Counter + 5] & 0xff) << 16 | (puc_src_address[u32_Counter + 6] & 0xff) << 8 | (puc_src_address[u32_Counter + 7] & 0xff)) & CUT;

            u32_data = Encrypt(u32_data);

            puc_src_address[u32_Counter + 0] = (char)((u32_data[0] >> 24) & 0xff);
            puc_src_address[u32_Counter + 1] = (char)((u32_data[0] >> 16) & 0xff);
            puc_src_address[u32_Counter + 2] = (char)((u32_data[0] >> 8) & 0xff);
            puc_src_address[u32_Counter + 3] = (char)((u32_data[0] & 0xff));
            puc_src_address[u32_Counter + 4] = (char)((u32_data[1] >> 24) & 0xff);
            puc_src_address[u32_Counter + 5] = (char)((u32_data[1] >> 16) & 0xff);
            puc_src_address[u32_Counter + 6] = (char)((u32_data[1] >> 8) & 0xff);
            puc_src_address[u32_Counter + 7] = (char)((u32_data[1] & 0xff));
            }
        return(puc_src_address);
    }
    
    private long[] Encrypt(long[] v) 
    {                        
        // Keys 0 and 1 act on v0 and keys 2 and 3 act on v1; Decrypt must pair the keys the same
        // way.
        long[] k = { CRC_ENCRYPTION_KEY_0, CRC_ENCRYPTION_KEY_1, CRC_ENCRYPTION_KEY_2, CRC_ENCRYPTION_KEY_3 };        
        
        long v0, v1, sum = 0L, i;           /* set up */        
        long delta = Long.parseUnsignedLong("2654435769");             /* a key schedule constant */     
        long k0, k1, k2, k3;                /* cache key */            
        
        v0 = v[0];        
        v1 = v[1];        
        k0 = k[0];        
        k1 = k[1];        
        k2 = k[2];                    
        k3 = k[3];                  
        
        for (i=0; i<32; i++) {              /* basic cycle start */            
            // Sum is increased before it is used, so the first round already uses delta and the
            // last round uses the value that Decrypt starts from.
            sum = (sum + delta) & CUT;            
            // Java's + binds tighter than &, so "x + k0&CUT" means (x + k0) & CUT. Each partial
            // sum is therefore cut to 32 bits, as in Decrypt.
            v0 = (v0 + ((((v1<<4)&CUT) + k0&CUT) ^ ((v1 + sum&CUT) ^ ((v1>>5&CUT) + k1&CUT)&CUT) & CUT)) & CUT;    
            // v1 is updated from the v0 just computed in this round, not from the round's starting
            // value.
            v1 = (v1 + ((((v0<<4)&CUT) + k2&CUT) ^ ((v0 + sum&CUT) ^ ((v0>>5&CUT) + k3&CUT)&CUT) & CUT)) & CUT;    
        }                                              /* end cycle */        
        v[0] = v0;        
        v[1] = v1;                      
        return(v);
    }     

}
