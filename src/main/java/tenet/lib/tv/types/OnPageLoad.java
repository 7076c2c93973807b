/*
 * Callback that receives a paged list once one of its pages has finished loading.
 */
package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;

public interface OnPageLoad<TYPE extends Interfaces.IdNamed, PAGED_LIST extends PagedList<TYPE, PAGED_LIST>> {
    void onPageLoaded(PAGED_LIST filmsList);
}
