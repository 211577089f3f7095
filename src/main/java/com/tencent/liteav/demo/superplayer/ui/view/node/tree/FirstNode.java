/*
 * Wraps one section bean and its chapter rows as an expandable node for the tree list adapter.
 * getChildNode() returns the list passed to the constructor.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.tree;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;

import java.util.List;

/** A section row of the episode list, expandable to its chapters. */
public class FirstNode extends BaseExpandNode {
    private final ListSectionsApi.Bean bean;
    private final List<BaseNode> childNode;

    public FirstNode(ListSectionsApi.Bean bean, List<BaseNode> childNode) {
        this.bean = bean;
        this.childNode = childNode;
        // Starts expanded, so the section's chapters show without a tap.
        setExpanded(true);
    }

    public ListSectionsApi.Bean getBean() {
        return bean;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return childNode;
    }
}
