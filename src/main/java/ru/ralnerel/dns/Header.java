/*
 * Models the fixed 12-byte header of a DNS message and converts it to and from bytes. parse reads
 * the identifier, a packed 16-bit flags word and four section counts from a buffer at an offset
 * and records a length of 12, which Message.read uses to find where the question section starts.
 * toByteArray packs the same fields back into a new 12-byte array. The counts tell Message how
 * many questions and records follow the header.
 */
package ru.ralnerel.dns;

import ru.ralnerel.util.IoUtils;

public class Header {
    // 16
    private int id;

    // 1
    private boolean qr;

    // 4
    private byte opcode;

    // 1
    private boolean aa;
    private boolean tc;
    private boolean rd;
    private boolean ra;

    // 3
    private byte z;

    // 4
    private short rcode;

    // 16
    private int qdcount;

    // 16
    private int ancount;

    // 16
    private int nscount;

    // 16
    private int arcount;

    /**
     * Byte size of the parsed header; parse sets 12, while a header built with new keeps 0 until
     * setLength is called.
     */
    private int length;

    public static final byte OPCODE_QUERY = 0;
    public static final byte OPCODE_IQUERY = 1;
    public static final byte OPCODE_STATUS = 2;
    
    public static final short RCODE_NO_ERROR = 0;
    public static final short RCODE_FORMAT_ERROR = 1;
    public static final short RCODE_SERVER_ERROR = 2;
    public static final short RCODE_NAME_ERROR = 3;
    public static final short RCODE_NOT_IMPLEMENTED = 4;
    public static final short RCODE_REFUSED = 5;

    public void setId(int id){
        this.id=id;
    }
    public int getId(){
        return id;
    }
    
    public void setQr(boolean qr){
        this.qr=qr;
    }
    public boolean isQr(){
        return qr;
    }

    public void setOpcode(byte opcode){
        this.opcode=opcode;
    }
    public byte getOpcode(){
        return opcode;
    }
    
    public void setAa(boolean aa){
        this.aa=aa;
    }
    public boolean isAa(){
        return aa;
    }
    
    public void setTc(boolean tc){
        this.tc=tc;
    }
    public boolean isTc(){
        return tc;
    }
    
    public void setRd(boolean rd){
        this.rd=rd;
    }
    public boolean isRd(){
        return rd;
    }
    
    public void setRa(boolean ra){
        this.ra=ra;
    }
    public boolean isRa(){
        return ra;
    }

    public void setZ(byte z){
        this.z=z;
    }
    public byte getZ(){
        return z;
    }
    
    public void setRcode(short rcode){
        this.rcode=rcode;
    }
    public short getRcode(){
        return rcode;
    }
    
    public void setQdcount(int qdcount){
        this.qdcount=qdcount;
    }
    public int getQdcount(){
        return qdcount;
    }
    
    public void setAncount(int ancount){
        this.ancount=ancount;
    }
    public int getAncount(){
        return ancount;
    }
    
    public void setNscount(int nscount){
        this.nscount=nscount;
    }
    public int getNscount(){
        return nscount;
    }
    
    public void setArcount(int arcount){
        this.arcount=arcount;
    }
    public int getArcount(){
        return arcount;
    }

    /**
     * The second word carries QR in bit 15, opcode in bits 11-14, AA, TC, RD and RA in bits 10
     * down to 7, Z in bits 4-6 and RCODE in bits 0-3. A query with only rd set packs to 0x0100,
     * and a response with qr, rd, ra and rcode 3 packs to 0x8183. Opcode and rcode must stay
     * within 0-15 and z within 0-7, because they are shifted in without masking and larger values
     * would land on neighbouring bits.
     */
    public byte[] toByteArray(){
        byte[] data = new byte[12];

        IoUtils.assembleShort(data, 0, id);
        byte qrbit = (qr ? (byte)1 : (byte)0);
        byte aabit = (aa ? (byte)1 : (byte)0);
        byte tcbit = (tc ? (byte)1 : (byte)0);
        byte rdbit = (rd ? (byte)1 : (byte)0);
        int ra_bit = (ra ? 1 : 0);
        int t = (qrbit << 15) | (opcode << 11) | (aabit << 10) | (tcbit << 9)
                | (rdbit << 8) | (ra_bit << 7) | (z << 4) | rcode;
        IoUtils.assembleShort(data, 2, t);
        IoUtils.assembleShort(data, 4, qdcount);
        IoUtils.assembleShort(data, 6, ancount);
        IoUtils.assembleShort(data, 8, nscount);
        IoUtils.assembleShort(data, 10, arcount);
        return data;
    }

    /**
     * Reads 12 bytes from offset, so the buffer needs at least offset + 12 bytes. Decoding 0x8183
     * gives qr, rd and ra true, aa and tc false, opcode 0, z 0 and rcode 3.
     */
    public static Header parse(byte[] data, int offset){
        Header header = new Header();
        
        header.id = IoUtils.parseShort(data, offset);
        int i = IoUtils.parseShort(data, offset + 2);

        header.qr = (i & (1<<15)) == (1<<15);
        header.opcode = (byte)((i & (0x0f<<11))>>11);
        
        header.aa = (i & (1<<10)) == (1<<10);
        header.tc = (i & (1<<9)) == (1<<9);
        header.rd = (i & (1<<8)) == (1<<8);
        header.ra = (i & (1<<7)) == (1<<7);
        header.z = (byte)((i & (0x7 << 4))>>4);
        header.rcode = (byte)(i & 0x0f);
        
        header.qdcount = IoUtils.parseShort(data, offset + 4);
        header.ancount = IoUtils.parseShort(data, offset + 6);
        header.nscount = IoUtils.parseShort(data, offset + 8);
        header.arcount = IoUtils.parseShort(data, offset + 10);

        header.setLength(12);

        return header;
    }
    
    public void setLength(int length){
        this.length=length;
    }
    public int getLength(){
        return length;
    }

}
