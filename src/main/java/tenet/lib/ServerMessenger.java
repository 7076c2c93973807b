/*
 * Keeps a long-lived, line-based HTTP stream open on a background thread and hands each non-empty
 * line to the subclass parser. Each non-null result is posted to the handler's thread, where it is
 * logged and passed to onServerMessage. When the stream ends or fails, the worker waits five
 * seconds and reconnects, until cancel or a new start replaces the worker thread. Ids from
 * received IdNamed objects are collected there and passed to setReadedIds in batches.
 */
package tenet.lib;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;

public abstract class ServerMessenger implements Runnable{

    private static final int MSG_SERVER_MESSAGE = 1;
    private static final int MSG_READ_ID = 2;

    /**
     * Marks the one live worker: run keeps looping only while the current thread equals it, so
     * clearing or replacing it stops the old worker; volatile lets the worker see the change.
     */
    private volatile Thread mThread;
    private String mUrl;

    /**
     * Bound to the looper of the thread that constructs this object, so every callback and all use
     * of mIds happen on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_SERVER_MESSAGE){
                Object obj = msg.obj;
                if(obj instanceof Interfaces.IdNamed){
                    Interfaces.IdNamed idnamed = (Interfaces.IdNamed) obj;
                    if(!TextUtils.isEmpty(idnamed.getId()))
                        addReadedId(idnamed.getId());
                }

                MyLog.log("SERVER MESSAGE: "+obj.toString());
                onServerMessage(obj);
            }
            else if (msg.what == MSG_READ_ID){
                // Runs only after 300 ms pass with no new id, and the list is cleared right after
                // the call, so an implementation that keeps it must copy it.
                setReadedIds(mIds);
                mIds.clear();
            }
        }
    };
    private boolean mCancelled = false;


    /**
     * Calling start again without cancel replaces mThread, so the previous worker leaves at its
     * next check.
     */
    public void start(String url){
        mCancelled = false;
        mUrl = url;
        mThread = new Thread(this);
        mThread.start();
    }

    public void cancel() {
        mCancelled = true;
        if(mThread!=null){
            try {
                // The interrupt ends a pending five-second sleep early, while a read blocked on
                // the stream keeps waiting until it returns.
                mThread.interrupt();
            } catch (Throwable e) {
                MyLog.err(e);
            }
            mThread = null;
        }
    }

    /**
     * Получаем сообщения от сервера, разбираем их и шлем на основной поток приложения
     *
     */
    @Override
    public void run() {
        while (!mCancelled && Thread.currentThread() == mThread){
            BufferedReader reader = null;
            try {
                MyLog.log("SERV_MESSENGER Listen server messages : " + mUrl);
                URL url = new URL(mUrl);
                URLConnection urlConnection = url.openConnection();
                // A zero read timeout means readLine may block indefinitely while waiting for the
                // next message.
                urlConnection.setReadTimeout(0);
                urlConnection.setUseCaches(false);
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // Each line is one message, and the thread check lets a cancelled worker stop
                // after its current line.
                while ((line = reader.readLine()) !=null && Thread.currentThread() == mThread){
                    if(!TextUtils.isEmpty(line)){
                        try {
                            MyLog.log("SERV_MESSENGER Message received: " + line);
                            Object o = parseServerMessage(line);
                            if(o==null){
                                MyLog.log("SERV_MESSENGER No message parsed");
                            }else {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SERVER_MESSAGE, o));
                            }
                        } catch (Throwable e) {
                            MyLog.log("SERV_MESSENGER Error parse");
                            MyLog.err(e);
                        }
                    }
                }
            }catch (Throwable e) {
                MyLog.err(e);
            }finally {
                MyLog.log("SERV_MESSENGER End server listening");
                if(reader!=null){
                    try {
                        reader.close();
                    }catch (Throwable t){
                        MyLog.err(t);
                    }
                }
            }

            // Если закрылся, подождем еще 5 секунд и откроем еще раз
            try {
                // An interrupted sleep is only logged, and the outer loop condition then decides
                // whether to reconnect.
                Thread.sleep(5000);
            } catch (Throwable e) {
                MyLog.err(e);
            }
        }
    }


    /**
     * Метод, который переопределяем в производном классе чтобы разпарсить нужное сообщение
     * @param string
     */
    protected abstract Object parseServerMessage(String string) throws Throwable;

    /**
     * Example: ids a and b arriving 100 ms apart produce one setReadedIds call with [a, b], about
     * 300 ms after b.
     */
    private void addReadedId(String id){
        mIds.add(id);
        mHandler.removeMessages(MSG_READ_ID);
        mHandler.sendEmptyMessageDelayed(MSG_READ_ID, 300);
    }

    private ArrayList<String> mIds = new ArrayList<>();
    protected abstract void setReadedIds(List<String> ids);

    /**
     * Called on the handler's thread once for every non-null parsed message.
     */
    public abstract void onServerMessage(Object o);

}
