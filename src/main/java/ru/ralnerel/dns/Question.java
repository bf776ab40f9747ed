/*
 * Represents one entry of a DNS question section: a dotted name plus 16-bit type and class. parse
 * decodes the name from length-prefixed labels, following compression pointers to earlier names,
 * then reads type and class and records how many bytes it consumed. toByteArray encodes the name
 * as labels ending in a zero byte. writeName and readName are shared with ResourceRecord.
 */
package ru.ralnerel.dns;

import ru.ralnerel.util.IoUtils;

public class Question {
    private String qname;
    
    // 16
    private int qtype;
    
    // 16
    private int qclass;

    private int length;

    public static final int QTYPE_MAILB = 253;
    public static final int QTYPE_AXFR = 252;
    public static final int QCLASS_ANY = 255;
    public static final int QTYPE_ANY = 255;
    public static final int QTYPE_MAILA = 254;

    public void setQname(String qname){
        this.qname=qname;
    }
    public String getQname(){
        return qname;
    }

    public void setQtype(int qtype){
        this.qtype=qtype;
    }
    public int getQtype(){
        return qtype;
    }

    public void setQclass(int qclass){
        this.qclass=qclass;
    }
    public int getQclass(){
        return qclass;
    }

    public byte[] toByteArray(){
        String[] qq = qname.split("\\.");

        int length = 0;
        for(String q : qq){
            length += q.length()+1;
        }
        length += 1;
        
        byte[] data = new byte[length + 2 + 2];
        int offset = 0;

        offset = writeName(qq, data, offset);

        IoUtils.assembleShort(data, offset, qtype);
        offset += 2;

        IoUtils.assembleShort(data, offset, qclass);
        offset += 2;

        return data;
    }

    public static Question parse(byte[] data, int offset){
        Question question = new Question();

        int p = offset;

        Object[] nameResult = readName(data, p);
        question.qname = (String)nameResult[0];
        p=(Integer)nameResult[1];

        question.qtype = IoUtils.parseShort(data, p);
        p+=2;

        question.qclass = IoUtils.parseShort(data, p);
        p+=2;

        question.setLength(p-offset);
        
        return question;
    }
    
    protected static int writeName(String[] qq, byte[] data, int offset){
        for(String q : qq){
            data[offset] = (byte)q.length();
            IoUtils.assembleString(data, offset + 1, q);
            offset += q.length() + 1;
        }
        data[offset] = 0;
        offset += 1;
        
        return offset;
    }
    
    /**
     * Returns the decoded name, each label followed by a dot, and the position just past the
     * name's final zero byte or its two-byte pointer. Every pointer must point strictly below the
     * start of the name being read, so each recursive call starts lower and a loop of pointers
     * cannot recurse forever.
     */
    protected static Object[] readName(byte[] data, int p){
        StringBuilder qn = new StringBuilder();
        int start = p;
        while(true) {
            int len = data[p++]&0xff;
            if(len==0) break;
            // two high bits set: compression pointer to an earlier name
            boolean compression = (len&0xc0)==0xc0;
            if(compression) {
                int pl = ((len&0x3f)<<8)|(data[p++]&0xff);
                // a pointer must refer to a name that starts before this one
                if(pl >= start) {
                    throw new IllegalArgumentException("Invalid name compression pointer: " + pl);
                }
                Object[] result = readName(data, pl);
                qn.append((String)result[0]);
                break;
            }
            for(int j = 0; j < len; j++){
                qn.append((char)data[p++]);
            }
            qn.append('.');
        }
        
        return new Object[]{qn.toString(), p};
    }

    public void setLength(int length){
        this.length=length;
    }
    public int getLength(){
        return length;
    }
}
