/*
 * Callbacks a search-result list gets when its show-all flag, its total count, or its data source
 * and type code change.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;

import java.util.List;

public interface ISearchResultAdapter {
    void onIsShowAllChanged(boolean isShowAll);
    void onTotalCountChanged(int totalCount);
    void onDataSourceChanged(List<ReplyTextInfo> dataSource, int type);
}
