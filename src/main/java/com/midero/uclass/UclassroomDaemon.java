/*
 * Listens on UDP port 43001 for JSON classroom broadcasts. For a broadcast whose group matches one
 * of the user's gids, it records the sender as the current classroom host, answers with the user's
 * uid and locks the screen when the broadcast asks for it. start opens the socket before starting
 * the thread, and run loops on a blocking receive until setStop closes the socket. Interop
 * supplies "gids" and "uid" and receives "currentClassRoomHost". classRoomInfo keeps the latest
 * accepted broadcast so that older ones are ignored.
 */
package com.midero.uclass;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.midero.uclass.util.UclassUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UclassroomDaemon extends Thread
{
    /**
     * Bound in start and used by run both to receive broadcasts and to send replies.
     */
    private DatagramSocket sock;
    private boolean       stop;
    private ClassRoomBroadcast classRoomInfo;
    private String host;
    private final static int port = 43001;
    private LockScreen sreenLocker;
    private Interop interop;

    public UclassroomDaemon(Interop interop_, LockScreen sreenLocker_)
    {
        sreenLocker = sreenLocker_;
        interop = interop_;
    }

    /**
     * If binding fails, for example because the port is taken, the thread is never started, so run
     * never executes and sock stays null.
     */
    @Override
    public void start()
    {
        try
        {
            sock = new DatagramSocket(port);
            super.start();
        }
        catch(Throwable e)
        {
            if(UclassUtils.IS_DEBUG)
                e.printStackTrace();
            Log.w(this.getClass().getName(), 
                "UclassroomDaemon.start: failed to listening port "+port+", auto connection will not functional.");
        }
    }
    /**
     * Closing the socket makes a blocked receive throw, so the loop gets back to its stop check;
     * interrupt wakes the 555 ms back-off sleep.
     */
    public void setStop()
    {
        stop = true;
        if (sock != null)
        {
            sock.close();
        }
        interrupt();
    }



    /**
     * Only four fields are read, and a missing field keeps its default (null, 0.0, false). For an
     * unknown name, the name is consumed but its value is not, so the next pass sees a value token
     * and skips it. A value of the wrong type throws, and run catches it.
     */
    private ClassRoomBroadcast parseJson(String data) throws IOException
    { 
        JsonReader   jr = new JsonReader(new StringReader(data));
        jr.beginObject();
        ClassRoomBroadcast crb = new ClassRoomBroadcast();
        while (jr.hasNext())
        {
            if (jr.peek() == JsonToken.NAME)
            {
                String name = jr.nextName();
                if (name.equals("group"))
                {
                    crb.group = jr.nextString();
                }
                else if (name.equals("startTime"))
                {
                    crb.startTime = jr.nextDouble(); 
                }
                else if (name.equals("isLocked"))
                {
                    crb.isLocked = jr.nextBoolean();
                }
                else if (name.equals("teacher"))
                {
                    crb.teacher = jr.nextString();
                }      
            }
            else
            {
                // value of an unknown field
                jr.skipValue();
            }
        }
        jr.close();
        return crb;
    }

    /**
     * For example, "a,b" gives {"a","b"}, while null or empty gives {"_default"}.
     */
    private String[] getGids()
    {
        String gids = interop.getPropertySync("gids");
        if (gids == null || gids.length() <= 0)
        {
            return new String[]{"_default"};
        }
        return gids.split(",");
    }

    /**
     * Locks only when the latest accepted broadcast asks for it and device admin is active; the
     * log line is written either way.
     */
    private void lockScreen()
    {
        if (classRoomInfo != null && classRoomInfo.isLocked)
        {
            if (sreenLocker.isActived()) {
                sreenLocker.lockScreen();
            }
            Log.d(this.getClass().getName(), ">>>do LockScreen");
            
        }
    }

    @Override
    public void run()
    {
        // 65536 bytes is enough for any UDP datagram.
        byte[]           buffer = new byte[65536];
        DatagramPacket   pak    = new DatagramPacket(buffer,buffer.length);
        String           msg;
        String           sender;
        while (!stop)
        {
            try 
            {
                // The reply below reuses pak and shrinks its data, so the full buffer and its
                // length are reset before each receive.
                pak.setData(buffer);
                sock.receive(pak);
                msg = new String(pak.getData(), pak.getOffset(), pak.getLength(), "UTF-8");
                ClassRoomBroadcast crb = parseJson(msg);
                // Broadcasts older than the accepted one are dropped, for example a startTime of
                // 99.5 after 100.0. An equal startTime is still processed.
                if (classRoomInfo != null && crb.startTime < classRoomInfo.startTime)
                {
                    continue;
                }
                
                String[] gids = getGids();
                for (String gid: gids)
                {
                    // A gid listed twice matches twice, so the reply and the lock run twice.
                    if (gid.equals(crb.group)) {
                        // matched here
                        sender        = pak.getAddress().getHostAddress();
                        classRoomInfo = crb;
                        host          = sender;
                        interop.setPropertySync("currentClassRoomHost", host);
                        // send uid to leader
                        String uid = interop.getPropertySync("uid");
                        if (uid != null) {
                            byte[] reply = uid.getBytes("UTF-8");
                            pak.setData(reply);
                            // The reply keeps the sender's address but goes to its port plus one,
                            // for example from 50000 to 50001.
                            int rport = pak.getPort()+1;
                            pak.setPort(rport);
                            sock.send(pak);
                        }
                        lockScreen();
                    }
                }
            }
            catch(IOException | IllegalStateException | NumberFormatException e)
            {
                // a broken message, or a field of another type than expected, is dropped
                Log.w(this.getClass().getName(), "sock.receive failed:"+e);
                try {
                    // Pausing 555 ms keeps repeated failures, such as a closed socket, from
                    // spinning the loop.
                    Thread.sleep(555);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Plain holder that parseJson fills from one broadcast.
     */
    public class ClassRoomBroadcast 
    {
        public String group;
        public double startTime;
        public boolean isLocked;
        public String teacher;
    }
}
