/*
 * Holds a whole DNS message, a header followed by question, answer, authority and additional
 * sections, and moves it between bytes and objects. read pulls exactly length bytes from a stream,
 * parses the header, then parses each section in order, advancing one shared offset by the length
 * each parsed element reports. toByteArray writes the header and then the sections in the same
 * order, using the header counts to decide how many elements of each array to write.
 */
package ru.ralnerel.dns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ralnerel.util.IoUtils;

public class Message {
    private Header header;
    private Question[] question;
    private ResourceRecord[] answer;
    private ResourceRecord[] authority;
    private ResourceRecord[] additional;

    /**
     * The byte count passed to read; toByteArray and the setters do not update it.
     */
    private int length;

    public void setHeader(Header header){
        this.header=header;
    }
    public Header getHeader(){
        return header;
    }
    
    public void setQuestion(Question[] question){
        this.question=question;
    }
    public Question[] getQuestion(){
        return question;
    }

    public void setAnswer(ResourceRecord[] answer){
        this.answer=answer;
    }
    public ResourceRecord[] getAnswer(){
        return answer;
    }
    
    public void setAuthority(ResourceRecord[] authority){
        this.authority=authority;
    }
    public ResourceRecord[] getAuthority(){
        return authority;
    }
    
    public void setAdditional(ResourceRecord[] additional){
        this.additional=additional;
    }
    public ResourceRecord[] getAdditional(){
        return additional;
    }

    public static Message read(InputStream input, int length) throws IOException {
        Message message = new Message();

        message.setLength(length);

        byte[] data = new byte[length];
        // A stream that ends before length bytes arrive is reported as an IOException instead of
        // being parsed as a short message.
        int realLen = IoUtils.readFully(input, data);
        if(realLen != length){
            throw new IOException("realLen != length");
        }

        int offset = 0;
        message.header = Header.parse(data, offset);
        offset += message.header.getLength();
        
        // Array sizes come straight from the header counts, so a zero count leaves an empty
        // section, and each element must report its own length for the next one to start at the
        // right offset.
        message.question = new Question[message.header.getQdcount()];
        for(int i = 0; i < message.header.getQdcount(); i++){
            message.question[i] = Question.parse(data, offset);
            offset += message.question[i].getLength();
        }
        
        message.answer = new ResourceRecord[message.header.getAncount()];
        for(int i = 0; i < message.header.getAncount(); i++){
            message.answer[i] = ResourceRecord.parse(data, offset);
            offset += message.answer[i].getLength();
        }
        
        message.authority = new ResourceRecord[message.header.getNscount()];
        for(int i = 0; i < message.header.getNscount(); i++){
            message.authority[i] = ResourceRecord.parse(data, offset);
            offset += message.authority[i].getLength();
        }

        message.additional = new ResourceRecord[message.header.getArcount()];
        for(int i = 0; i < message.header.getArcount(); i++){
            message.additional[i] = ResourceRecord.parse(data, offset);
            offset += message.additional[i].getLength();
        }

        return message;
    }

    /**
     * The header counts, not the array lengths, drive the loops, so each array must hold at least
     * as many entries as its count. Names are written as full labels without compression, so the
     * output can be longer than the bytes that were read.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(header.toByteArray());

        if(header.getQdcount()>0){
            for(int i = 0; i < header.getQdcount(); i++){
                os.write(question[i].toByteArray());
            }
        }

        if(header.getAncount()>0){
            for(int i = 0; i < header.getAncount(); i++){
                os.write(answer[i].toByteArray());
            }
        }

        if(header.getNscount()>0){
            for(int i = 0; i < header.getNscount(); i++){
                os.write(authority[i].toByteArray());
            }
        }

        if(header.getArcount()>0){
            for(int i = 0; i < header.getArcount(); i++){
                os.write(additional[i].toByteArray());
            }
        }

        return os.toByteArray();
    }

    public void setLength(int length){
        this.length=length;
    }
    public int getLength(){
        return length;
    }
    
}
