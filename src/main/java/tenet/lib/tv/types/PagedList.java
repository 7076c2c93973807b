/*
 * Base for lists that fill page by page. loadNextPage checks hasNext, moves pageNum forward and
 * hands off to the subclass's startLoadNextPage, which fetches a page and parses it through
 * getPagedData. Load state lives in mLoadNow and mLoadTask, which setLoadTask keeps in step, and
 * cancel stops the running task. Sort order, keyword, search field and category are set through
 * fluent setters that return the concrete subclass.
 */
package tenet.lib.tv.types;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.tv.types.json.PagedData;

public abstract class PagedList<TYPE extends Interfaces.IdNamed, IMPL extends PagedList<TYPE, IMPL>> {
    /**
     * Id of a placeholder item that marks a page still loading; isLastLoading checks the last item
     * for it.
     */
    public static String LOADING_ITEM_ID = "PAGE_LOADING_ITEM";
    /**
     * -1 means the total is not known yet, so hasNext keeps allowing loads.
     */
    public int total = -1;
    public List<TYPE> items = new ArrayList<>();
    public Err lastError = Err.OK;
    public int pageSize = 30;
    public PageOrder order = PageOrder.NAME;
    public String keyword = "";
    /**
     * -1 before the first page; the first loadNextPage makes it 0.
     */
    public int pageNum = -1;
    public boolean singleTask = false;
    public int loadedPosStart = 0;
    public Film parentFilm;
    public String categoryId = "0";
    public OnPageLoad<TYPE, IMPL> callback;
    private boolean mLoadNow = false;
    private AsyncTask mLoadTask;

    public <T extends OnPageLoad<TYPE, IMPL>> PagedList(T callback) {
        this.callback = callback;
    }

    public void reset() {
        mLoadNow = false;
        total = -1;
        loadedPosStart = 0;
        lastError = Err.OK;
        pageNum = -1;
        keyword = "";
        if (items == null) items = new ArrayList<>();
        else items.clear();
    }

    public IMPL setKeyword(String keyword) {
        this.keyword = keyword;
        return getThis();
    }

    public boolean hasNext() {
        // Stops when the first page reported a total of one but holds no items. Otherwise it
        // continues while the total is unknown or fewer items are loaded than exist; for example,
        // total 45 with 30 items loaded gives true.
        return !(pageNum == 0 && total == 1 && isEmpty()) && (total < 0 || items.size() < total);
    }

    private FilmsSearchWhere filmsSearchWhere = FilmsSearchWhere.NAME;

    public FilmsSearchWhere getFilmsSearchWhere() {
        return filmsSearchWhere;
    }

    public IMPL setFilmsSearchWhere(FilmsSearchWhere filmsSearchWhere) {
        this.filmsSearchWhere = filmsSearchWhere;
        return getThis();
    }

    public IMPL setFilmsOrder(PageOrder order) {
        this.order = order;
        return getThis();
    }

    /**
     * The cast holds only when each subclass passes itself as IMPL, as SongsList does.
     */
    protected IMPL getThis() {
        return (IMPL) this;
    }

    public boolean loadNextPage() {
        // Returns false without touching pageNum when nothing is left. Otherwise it marks loading
        // before the subclass starts, so isLoad is true during the fetch.
        if (!hasNext()) return false;
        mLoadNow = true;
        pageNum++;
        startLoadNextPage();
        return true;
    }

    protected abstract void startLoadNextPage();

    public boolean isEmpty() {
        return size() < 1;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isLoad() {
        return mLoadNow;
    }

    public boolean cancel() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            setLoadTask(null);
            // If nothing has been loaded yet, page and total go back to -1 so the next
            // loadNextPage starts again from page 0. Otherwise loaded items and the page counter
            // stay.
            if (isEmpty()) {
                pageNum = -1;
                total = -1;
            }
            return true;
        }
        return false;
    }

    public void setLoadTask(AsyncTask loadTask) {
        // Loading is flagged exactly while a task is set; null clears both.
        mLoadNow = loadTask != null;
        mLoadTask = loadTask;
    }

    public void clear() {
        if (items != null) items.clear();
    }

    public TYPE getLast() {
        return items != null && !items.isEmpty() ? items.get(items.size() - 1) : null;
    }

    public boolean isLastLoading() {
        final TYPE last = getLast();
        return last != null && LOADING_ITEM_ID.equals(last.getId());
    }

    public abstract PagedData<TYPE> getPagedData(String html) throws Exception;
}
