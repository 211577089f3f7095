/*
 * Operations for moving an item between two positions and for dismissing the item at one position.
 */
package com.selrivia.coral.reply;

public interface IOperationData {
    void onItemMove(int formPosition, int toPosition);

    void onItemDismiss(int position);
}
