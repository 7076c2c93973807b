/*
 * Loads a URL's text through StringLoader's loadData and parses it with Gson into one object or an
 * ArrayList of the given element class. It then reports the parsed value and the last error to an
 * OnLoad listener. Tasks run on AsyncTask's shared thread pool, so several may load at once.
 */
package tenet.lib.base;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GsonTask<TYPE> extends StringLoader implements Interfaces{
    /**
     * Responses shorter than this many characters are returned without parsing and leave the data
     * null; for example, "[]" has length 2 and gives a null result.
     */
    static int DATA_MIN_SIZE = 10;

    private final Type mClass;
    private final OnLoad<TYPE> mListener;
    private TYPE mData = null;
    private Throwable mErr;

    private GsonTask(String url, Type typeOfSrc, OnLoad<TYPE> listener) {
        super(url, null);
        mClass = typeOfSrc;
        mListener = listener;
    }

    public static <TYPE> GsonTask<TYPE> start(String url, Class<TYPE> classOfT, OnLoad<TYPE> listener){
        Type type = TypeToken.get(classOfT).getType();
        GsonTask<TYPE> stringLoader = new GsonTask<>(url, type, listener);
        stringLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return stringLoader;
    }

    public static <TYPE> GsonTask<List<TYPE>> startList(String url, Class<TYPE> classOfT, OnLoad<List<TYPE>> listener){
        // Builds the ArrayList<T> type so Gson knows which element class to create.
        Type type = TypeToken.getParameterized(ArrayList.class, classOfT).getType();
        GsonTask<List<TYPE>> stringLoader = new GsonTask<>(url, type, listener);
        stringLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return stringLoader;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Три раза попытаемся получить данные с сервера
        for (int i = 0; i < 3; i++) {
            // Up to three attempts: a success returns at once, while each failure stores its
            // exception and waits 500 ms, so three failures give null data and the last exception.
            try {
                String s = loadData();
                if(TextUtils.isEmpty(s) || s.length() < DATA_MIN_SIZE) return s;
                Gson gson = new Gson();
                mData = gson.fromJson(s, TypeToken.get(mClass).getType());
                // Clearing here means a success reports no error even after earlier failed tries.
                mErr = null;
                return null;
            }catch (Throwable e){
                mErr = e;
                // Если что-то не получилось - подождем пол секунды
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // The returned string is ignored, and the listener sees only the parsed data and the
        // error.
        if(mListener!=null) mListener.onLoad(mData, mErr);
    }
}
