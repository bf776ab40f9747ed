/*
 * Represents one resource record from the answer, authority or additional section: owner name,
 * type, class, TTL and raw rdata. parse reads these fields at an offset and records the bytes
 * consumed. For SRV records it returns an SrvRecord whose priority, weight, port and target are
 * decoded from the rdata, while the common fields and raw rdata are filled in the same way as for
 * other types. toByteArray writes the record with its name as uncompressed labels.
 */
package ru.ralnerel.dns;

import ru.ralnerel.util.IoUtils;

public class ResourceRecord {
    private String name;
    
    // 16
    private int type;
    
    // 16
    private int clazz;
    
    private long ttl;
    
    private byte[] rdata;
    
    private int length;
    
    public static final int CLASS_IN = 1;
    public static final int CLASS_CS = 2;
    public static final int CLASS_CH = 3;
    public static final int CLASS_HS = 4;
    
    public static final int TYPE_A = 1;
    public static final int TYPE_NS = 2;
    public static final int TYPE_MD = 3;
    public static final int TYPE_MF = 4;
    public static final int TYPE_CNAME = 5;
    public static final int TYPE_SOA = 6;
    public static final int TYPE_MB = 7;
    public static final int TYPE_MG = 8;
    public static final int TYPE_MR = 9;
    public static final int TYPE_NULL = 10;
    public static final int TYPE_WKS = 11;
    public static final int TYPE_PTR = 12;
    public static final int TYPE_HINFO = 13;
    public static final int TYPE_MINFO = 14;
    public static final int TYPE_MX = 15;
    public static final int TYPE_TXT = 16;
    public static final int TYPE_SRV = 33;



    public void setName(String name){
        this.name=name;
    }
    public String getName(){
        return name;
    }
    
    public void setType(int type){
        this.type=type;
    }
    public int getType(){
        return type;
    }
    
    public void setClazz(int clazz){
        this.clazz=clazz;
    }
    public int getClazz(){
        return clazz;
    }
    
    public void setTtl(long ttl){
        this.ttl=ttl;
    }
    public long getTtl(){
        return ttl;
    }
    
    public void setRdata(byte[] rdata){
        this.rdata=rdata;
    }
    public byte[] getRdata(){
        return rdata;
    }


    /**
     * rdata must not be null. A name "a.b" with 4 bytes of rdata needs 2 + 2 label bytes, one
     * closing zero, 10 fixed bytes and the rdata, 19 in all.
     */
    public byte[] toByteArray(){
        String[] qq = name.split("\\.");

        int length = 0;
        for(String q : qq){
            length += q.length()+1;
        }

        // the name's closing zero, then type, class, ttl and rdlength
        byte[] data = new byte[length + 1 + 2 + 2 + 4 + 2 + rdata.length];
        int offset = 0;

        offset = Question.writeName(qq, data, offset);

        IoUtils.assembleShort(data, offset, type);
        offset += 2;
        IoUtils.assembleShort(data, offset, clazz);
        offset += 2;
        IoUtils.assembleInt(data, offset, ttl);
        offset += 4;
        IoUtils.assembleShort(data, offset, rdata.length);
        offset += 2;
        System.arraycopy(rdata, 0, data, offset, rdata.length);
        offset += rdata.length;
        
        return data;
    }

    public static ResourceRecord parse(byte[] data, int offset){
        int p = offset;

        Object[] nameResult = Question.readName(data, p);
        String name = (String)nameResult[0];
        p=(Integer)nameResult[1];

        int type = IoUtils.parseShort(data, p);
        p+=2;

        ResourceRecord rr;
        // The SrvRecord is built before class, ttl and rdlength are read, and the common fields
        // set below are stored on it just as on a plain record.
        if(type==TYPE_SRV){
            // rdata starts after class (2), ttl (4) and rdlength (2)
            rr = SrvRecord.parseSrv(data, p + 8);
        } else {
            rr = new ResourceRecord();
        }

        rr.name = name;
        rr.type = type;

        rr.clazz = IoUtils.parseShort(data, p);
        p+=2;
        
        rr.ttl = IoUtils.parseInt(data, p);
        p+=4;

        int rdlength = IoUtils.parseShort(data, p);
        p+=2;

        rr.rdata = new byte[rdlength];
        System.arraycopy(data, p, rr.rdata, 0, rdlength);
        p += rdlength;

        // The length covers the name, fixed fields and rdata, so Message can advance to the next
        // record. For a compressed name it counts only the two pointer bytes, not the name they
        // point to.
        rr.setLength(p-offset);
        
        return rr;
    }

    public void setLength(int length){
        this.length=length;
    }
    public int getLength(){
        return length;
    }
}
