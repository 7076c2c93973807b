/*
 * Loads one JSON page into a PagedList the caller has already configured, appends its items and
 * recomputes total. start links the task to the list through setLoadTask. onPostExecute unlinks
 * it, tells IPTV the task ended, stores the Err in lastError and calls the list's callback.
 * loadPagedList is static, so SearchTask also calls it synchronously on its own background thread.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.PagedList;
import tenet.lib.tv.types.json.PagedData;

public class PagedListTask<LIST extends PagedList> extends AsyncTask<Void, Void, Err> {

    private String mUrl;
    private LIST mPagedList;

    public static <LIST extends PagedList> PagedListTask start(String url, LIST pagedList) {
        PagedListTask<LIST> task = new PagedListTask<>();
        task.mPagedList    = pagedList;
        pagedList.setLoadTask(task);
        task.mUrl = url;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static Err loadPagedList(String url , PagedList pagedList) {

        try {
            // Records the item count before this page so the code below can tell whether the page
            // added anything.
            pagedList.loadedPosStart = pagedList.items.size();

            String json = null;
            Throwable throwable = null;

            // Up to three attempts, pausing 100 ms after each failure; a success breaks out before
            // the pause, and the last failure is rethrown and reported as ERR_DATA_LOAD.
            for (int i = 0; i < 3; i++) {
                try {
                    json = NetUtils.loadUrl(url);
                    throwable = null;
                    break;
                } catch (Throwable ex) {
                    throwable = ex;
                    MyLog.err(throwable);
                }
                Thread.sleep(100);
            }
            if (throwable != null)
                throw throwable;

            PagedData data = pagedList.getPagedData(json);
            List items = data.getItems();

            // When isLastLoading is set, new items go before the final element so it stays last.
            // Example: [a, b, X] plus [c, d] becomes [a, b, c, d, X].
            if (pagedList.isLastLoading())
                pagedList.items.addAll(pagedList.items.size() - 1, items);
            else
                pagedList.items.addAll(items);

            if (data.getTotal() != null) {
                // Integer.decode also accepts "0x" hex and leading-zero octal forms.
                pagedList.total = Integer.decode(data.getTotal());
                // On the first page, a reported total equal to the page size is replaced by the
                // real count when fewer items arrived. Example: pageSize 60, total "60", size() 45
                // gives total 45, or 44 when isLastLoading.
                if (pagedList.pageNum == 0 && pagedList.total == pagedList.pageSize && pagedList.size() < pagedList.total)
                    pagedList.total = pagedList.isLastLoading() ? pagedList.size() - 1 : pagedList.size();
            }
            else
                pagedList.total = pagedList.items.size();

            if (pagedList.loadedPosStart == pagedList.size()) { // after loading page size is not increases
                // Example: size() is 30 both before and after the load, so total becomes 29; an
                // empty list gets 0.
                pagedList.total = !pagedList.isEmpty() ? pagedList.size() - 1 : 0;
            }
            return Err.OK;

        } catch (Throwable throwable1) {
            MyLog.err(throwable1);
        }

        // Reached for any Throwable, including failures in getPagedData or the total parsing,
        // after logging it.
        return Err.ERR_DATA_LOAD;
    }

    @Override
    protected Err doInBackground(Void... params) {
        return loadPagedList(mUrl, mPagedList);
    }

    public LIST getList() { return mPagedList; }

    @Override
    protected void onPostExecute(Err err) {
        super.onPostExecute(err);
        // The link is cleared and lastError set before the callback runs, so the callback sees the
        // finished state.
        mPagedList.setLoadTask(null);
        IPTV.get().onTaskEnd(PagedListTask.this);
        mPagedList.lastError = err;
        mPagedList.callback.onPageLoaded(mPagedList);
    }
}
