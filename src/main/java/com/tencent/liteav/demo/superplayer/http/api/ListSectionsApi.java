/*
 * Describes the request for the course catalog. setApiInfo fills in the token, course id and class
 * id, while page and num keep fixed defaults, and getApi gives the endpoint path. Bean,
 * ChaptersDTO and VideosDTO are nested to mirror the response as a list of sections, each holding
 * chapters, each holding videos. Their transient fields sit outside the serialized form and carry
 * client-side state: the positions in the tree, plus selection and playing flags, which are
 * written through the setters after the response is read.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

import java.util.List;

/**
 * 课程目录：章、节与视频，按回包顺序。索引字段（indexOne、indexTwo、indexThird、indexSize、
 * lastChapter）不在回包里，由建目录树的一方填写。
 */
public final class ListSectionsApi implements IRequestApi {
    private String token;
    private String course_id;
    private String class_id;
    /**
     * Both paging values are sent as strings; a page size of 10000 with page 1 asks for the whole
     * catalog in one response.
     */
    private String page = "1";
    private String num = "10000";

    /**
     * Stores the three values unchanged and returns this, so the call can be chained while the
     * request is built.
     */
    public ListSectionsApi setApiInfo(String token, String course_id, String class_id) {
        this.token = token;
        this.course_id = course_id;
        this.class_id = class_id;
        return this;
    }

    @Override
    public String getApi() {
        // A relative path with no host or leading slash, so it is joined to the base URL held by
        // the request library.
        return "onlineapi/stu/course/listSections";
    }

    /** One section (章) of the catalog. */
    public static final class Bean {
        private String sectionName;
        private List<ChaptersDTO> chapters;
        /**
         * The section's position in the catalog; it never arrives in the response and stays 0
         * until setIndexOne is called.
         */
        private transient int indexOne;

        public String getSectionName() {
            return sectionName;
        }

        public List<ChaptersDTO> getChapters() {
            return chapters;
        }

        public int getIndexOne() {
            return indexOne;
        }

        public void setIndexOne(int indexOne) {
            this.indexOne = indexOne;
        }

        /** One chapter (节) of a section. */
        public static final class ChaptersDTO {
            private String id;
            private String name;
            private List<VideosDTO> videos;
            private transient int indexTwo;
            /**
             * indexTwo and indexSize are only written together through setIndex, so they always
             * come from the same tree-building pass.
             */
            private transient int indexSize;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public List<VideosDTO> getVideos() {
                return videos;
            }

            public int getIndexTwo() {
                return indexTwo;
            }

            public int getIndexSize() {
                return indexSize;
            }

            public void setIndex(int indexTwo, int indexSize) {
                this.indexTwo = indexTwo;
                this.indexSize = indexSize;
            }

            /** One video of a chapter; duration in seconds. */
            public static final class VideosDTO {
                private String id;
                private String name;
                private String chapter_id;
                private String file_id;
                private String cfileid;
                private String sectionId;
                private String view_time;
                /**
                 * Boxed Long, so it can be null when the response has no duration; callers must
                 * check before unboxing to long.
                 */
                private Long duration;
                /**
                 * Nests the download endpoint's Bean, so a catalog video can carry its download
                 * details alongside its playback ids.
                 */
                private ListDownloadApi.Bean downloadInfo;
                /**
                 * Selection state for the download list; transient, so it is never sent and starts
                 * false on each new object.
                 */
                private transient boolean downloadSelected;
                private transient boolean playing;
                private transient int indexThird;
                /**
                 * A separate field from ChaptersDTO's indexSize with the same name; each is set
                 * through its own class's setIndex.
                 */
                private transient int indexSize;
                private transient boolean lastChapter;

                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getChapter_id() {
                    return chapter_id;
                }

                public String getFile_id() {
                    return file_id;
                }

                public String getCfileid() {
                    return cfileid;
                }

                public String getSectionId() {
                    return sectionId;
                }

                public String getView_time() {
                    return view_time;
                }

                public Long getDuration() {
                    return duration;
                }

                public ListDownloadApi.Bean getDownloadInfo() {
                    return downloadInfo;
                }

                public boolean isDownloadSelected() {
                    return downloadSelected;
                }

                public void setDownloadSelected(boolean downloadSelected) {
                    this.downloadSelected = downloadSelected;
                }

                public boolean isPlaying() {
                    return playing;
                }

                public void setPlaying(boolean playing) {
                    this.playing = playing;
                }

                public int getIndexThird() {
                    return indexThird;
                }

                public int getIndexSize() {
                    return indexSize;
                }

                public boolean isLastChapter() {
                    return lastChapter;
                }

                /**
                 * Writes the video's position, the size value and the last-chapter flag in one
                 * call, so the three never get out of step.
                 */
                public void setIndex(int indexThird, int indexSize, boolean lastChapter) {
                    this.indexThird = indexThird;
                    this.indexSize = indexSize;
                    this.lastChapter = lastChapter;
                }
            }
        }
    }
}
