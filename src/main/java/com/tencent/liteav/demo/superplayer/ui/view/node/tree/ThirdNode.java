/*
 * Wraps one video of a chapter as the bottom row of the episode tree; it cannot expand.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.tree;

import com.chad.library.adapter.base.entity.node.BaseNode;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;

import java.util.List;

/** A video row of the episode list. */
public class ThirdNode extends BaseNode {
    private final ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO;

    public ThirdNode(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        this.videosDTO = videosDTO;
    }

    public ListSectionsApi.Bean.ChaptersDTO.VideosDTO getVideosDTO() {
        return videosDTO;
    }

    @Override
    public List<BaseNode> getChildNode() {
        // No child list: video rows sit at the bottom of the tree.
        return null;
    }
}
