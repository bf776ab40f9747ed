/*
 * Adds the SRV rdata fields, priority, weight, port and target name, to a resource record.
 * parseSrv reads them from an offset that must point at the start of the rdata.
 * ResourceRecord.parse then fills in the name, type, class, TTL, raw rdata and length.
 */
package ru.ralnerel.dns;

import ru.ralnerel.util.IoUtils;

public class SrvRecord extends ResourceRecord {

    private int priority;
    private int weight;
    private int port;
    private String target;

    /**
     * Static, so it hides rather than overrides ResourceRecord.parse, and it reads only the rdata
     * fields.
     */
    public static ResourceRecord parse(byte[] data, int offset) {
        return parseSrv(data, offset);
    }

    public void setPriority(int priority){
        this.priority=priority;
    }
    public int getPriority(){
        return priority;
    }

    public void setWeight(int weight){
        this.weight=weight;
    }
    public int getWeight(){
        return weight;
    }

    public void setPort(int port){
        this.port=port;
    }
    public int getPort(){
        return port;
    }

    public void setTarget(String target){
        this.target=target;
    }
    public String getTarget(){
        return target;
    }

    public static SrvRecord parseSrv(byte[] data, int offset) {
        SrvRecord srvRecord = new SrvRecord();

        srvRecord.priority = IoUtils.parseShort(data, offset);
        srvRecord.weight = IoUtils.parseShort(data, offset + 2);
        srvRecord.port = IoUtils.parseShort(data, offset + 4);

        Object[] nameResult = Question.readName(data, offset + 6);
        srvRecord.target = (String)nameResult[0];

        return srvRecord;
    }
}
