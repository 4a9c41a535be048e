/*
 * Builds and parses small framed byte packets laid out as a one-byte '*' header, one command byte,
 * an optional body and a one-byte '$' tail. CommandAndBody stores the command and body and calls
 * makePacket to assemble the array. fromArray copies received bytes, checks the frame with Valid
 * and splits out the command and body. Value, Command, Serial and PrintPackct read the state left
 * by the last build or parse, so one of those must run first.
 */
package com.example.android.bluetoothlegatt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PacketBluetooth{


    /**
     * HEADERSIZE covers the magic header and the command byte. CRLFSIZE is zero, so no line ending
     * is counted in the frame size.
     */
    public static final int HEADERSIZE = 2;
    public static final int TAILSIZE = 1;
    public static final int CRLFSIZE = 0;
    public static final int MAX_FIXED_LENGTH = 20;


    byte[] magicHeader = new byte[1]; // '*' ( 1byte )
    Byte command = 0x00; // (1byte)
    int bodySize = 0;
    byte[] body = null;
    byte[] magicTail = new byte[1]; // '$' ( 1byte )
    boolean valid = false;


    /**
     * 패킷 : { 헤더, 커맨드, 바디, 테일 }
     */
    byte[] packet = null;

    public PacketBluetooth()
    {
        // Each one-byte magic array receives the UTF-8 encoding of its character.
        copyUtil( magicHeader, "*" );
        copyUtil( magicTail, "$" );
    }

    /**
     * Packet메시지 생성 구문
     */
    public PacketBluetooth CommandAndBody(int command8Bit, byte[] body)
    {
        // Only the low 8 bits are kept, so 0x1A5 becomes 0xA5.
        command = (byte)(command8Bit & 0xff);
        makePacket( body );
        return this;
    }

    /**
     * @param header 커맨드 ( 첫 바이트 사용 )
     * @param body 바디
     * @return PacketBluetooth
     */
    public PacketBluetooth CommandAndBody(byte[] header, byte[] body)
    {
        // Only the first byte of header is used; an empty array throws.
        command = header[0];
        makePacket( body );
        return this;
    }


    /**
     * 패킷가져오기
     */
    public byte[] Packet(){

        return packet;
    }


    /**
     * 패킷생성로직
     */
    void makePacket(byte[] body)
    {
        if(body == null) bodySize = 0;
        else {
            bodySize = body.length;
        }
        this.body = body;

        if (packet != null) {
            packet = null;
        }

        // A 3-byte body gives 2 + 1 + 3 + 0 = 6 bytes: '*', the command, three body bytes and '$'.
        // A null body gives a 3-byte packet.
        int packetLength = HEADERSIZE + TAILSIZE + bodySize + CRLFSIZE;

        packet = new byte[packetLength];
        ByteBuffer bb = ByteBuffer.wrap(packet);

        bb.put(magicHeader);
        bb.put(command);

        if(body != null)
            bb.put(body);

        bb.put(magicTail);
    }

    /**
     * chksum 체크썸 계산
     */
    int CalcCheckSum(byte[] body)
    {
        // Bytes are summed as signed values, so {0x10, (byte)0xF0} gives 16 + (-16) = 0. A null
        // body gives 0.
        int sum = 0;

        if( body == null ) return sum;

        for( int i=0; i< body.length; i++ )
            sum += body[i];

        return sum;
    }



    /**
     * 수신한 바이트 배열로 패킷 데이터 저장
     */
    public boolean fromArray(byte[] data){
        // The packet is replaced even when validation fails, so PrintPackct and Serial then show
        // the rejected bytes.
        packet = new byte[data.length];
        copyArray(packet, data);

        valid = Valid(); // 매직 헤더, 태일 체크
        if( valid == false )
            return valid;

        ByteBuffer bb = ByteBuffer.wrap(packet);
        byte[] copyMagic = new byte[1];
        bb.get(copyMagic);

        command = bb.get();

        // The body length is the total minus three framing bytes, so 8 received bytes give a
        // 5-byte body. The tail is not read here because Valid already checked it.
        bodySize = packet.length - ( HEADERSIZE + TAILSIZE + CRLFSIZE);

        if( bodySize > 0 ) {
            body = new byte[bodySize];
            bb.get(body);
        }
        else body = null;

        return valid;
    }

    boolean Valid()
    {
        valid = false;

        // A frame needs at least the header, command and tail, which is 3 bytes.
        if( packet == null || packet.length < (HEADERSIZE + TAILSIZE) ) {
            System.out.println("Valid() FALSE = 패킷의 사이즈가 올바르지 않습니다:");
            return false;
        }

        ByteBuffer bb = ByteBuffer.wrap(packet);
        byte[] copyMagic = new byte[1];
        bb.get(copyMagic);//매직헤더

        if( isSameArray( magicHeader, copyMagic ) == false ) {
            System.out.println("Valid() FALSE = 매직헤더가 올바르지 않습니다 :" + copyUtil( copyMagic ) );
            return false;
        }

        bb.get();//커맨드

        // Valid also stores the body as a side effect. It sets valid only after both the header
        // and the tail match.
        int size = packet.length - ( HEADERSIZE + TAILSIZE + CRLFSIZE );
        if( size > 0 )
        {
            byte[] data = new byte[size];
            bb.get(data);
            body = data;//바디
        }
        else body = null;

        // With exactly 3 bytes the size is 0, so the third byte is read as the tail.
        bb.get(copyMagic);//매직테일

        if( isSameArray( magicTail, copyMagic ) == false ) {
            return false;
        }

        valid = true;
        return valid;
    }



    /**
     * body 가져오기.
     */
    public String Value(){
        // The body is decoded as UTF-8 with trailing NUL and space characters removed, or "" when
        // there is no body.
        return body == null ? "" : copyUtil(body);
    }


    public String PrintPackct()
    {
        String tmp = "";

        // Each byte is printed as signed decimal followed by '/', with an extra '/' before every
        // fifth byte, so {42, 1, 65} gives "/42/1/65/".
        for( int i=0; i<packet.length; i++ )
        {
            if( i%5 == 0 ) tmp = tmp + "/";
            tmp = tmp + packet[i] + "/";
        }
        return tmp;
    }






    /*
    ############################################################
    util 정리
    ############################################################
    */
    /**
     * 스트링data를 byte[]에 복사시키기.
     */
    public byte[] copyUtil(byte[] mData, String data)
    {
        if ( data == null ) data = "";

        // Writes the UTF-8 bytes into the existing array from index 0 and leaves the remaining
        // bytes untouched. A longer string makes put throw; that exception is caught and printed,
        // and mData is left unchanged.
        ByteBuffer bb = ByteBuffer.wrap(mData);
        try {
            bb.put(data.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mData;
    }


    public boolean isSameArray(byte[] hData, byte[] pData){
        // Compares the lengths first and then each byte; two empty arrays are equal.
        if( hData.length != pData.length ) {
            return false;
        }

        for(int x=0; x<hData.length; x++){
            if( hData[x] != pData[x] ){
                return false;
            }
        }
        return true;
    }

    /**
     * 어래이 카피
     * @param dest null 이면 new로 생성
     */
    public void copyArray(byte[] dest, byte[] src){
        if( dest == null ) dest = new byte[src.length];

        ByteBuffer bb = ByteBuffer.wrap(dest);
        bb.put( src );
    }


    /**
     * @return 라스트 NULL 과 공백을 제거한 스트링 데이터
     */
    public String copyUtil(byte[] mData)
    {
        try {
            String resultStr = new String(mData, "UTF-8");

            // Scans back from the end to the last character that is neither NUL nor space, so "ab
            // \0" gives "ab" and padding alone gives "".
            for (int i = resultStr.length(); --i >= 0;) {
                if (resultStr.charAt(i) != 0 && resultStr.charAt(i) != ' ') {
                    return resultStr.substring(0, i + 1);
                }
            }
            return "";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /*
    ############################################################
    util 끝
    ############################################################
    */

    /**
     * String CMD값
     */
    public String Command(){
        // Printed as unsigned decimal, so a command byte of (byte)0xA5 gives "165".
        return String.format("%d", command & 0x0ff);
    }


    /**
     * string , Serial
     */
    public String Serial(){
        String serial = "";
        // Only packets of 20 or more bytes yield a serial. It is characters 10 to 17 of the bytes
        // decoded with the default charset; shorter packets give "".
        if( packet.length > 19)
            serial = new String(packet).substring(10, 18);
        return serial;
    }
}
