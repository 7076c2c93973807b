/*
 * Creates view holders for a MenuView and binds IdNamed items into them, by type.
 */
package ua.meltevel.androidtvtenettv.view;

import android.view.ViewGroup;

import tenet.lib.base.Interfaces;

public interface MenuItemBinder<T extends Interfaces.IdNamed> {

    MenuViewHolder createViewHolder(ViewGroup parent, int type);
    void onBindMenuItem(T item, MenuViewHolder holder, MenuView parent);
}
