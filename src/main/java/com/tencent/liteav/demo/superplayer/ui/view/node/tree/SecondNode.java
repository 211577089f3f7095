/*
 * Wraps one chapter of a section and its video rows as an expandable node. getChildNode() returns
 * the list given to the constructor.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.tree;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;

import java.util.List;

/** A chapter row of the episode list, expandable to its videos. */
public class SecondNode extends BaseExpandNode {
    private final ListSectionsApi.Bean.ChaptersDTO chaptersDTO;
    private final List<BaseNode> childNode;

    public SecondNode(ListSectionsApi.Bean.ChaptersDTO chaptersDTO, List<BaseNode> childNode) {
        this.chaptersDTO = chaptersDTO;
        this.childNode = childNode;
        // Starts expanded, so the chapter's videos show when its section is open.
        setExpanded(true);
    }

    public ListSectionsApi.Bean.ChaptersDTO getChaptersDTO() {
        return chaptersDTO;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return childNode;
    }
}
