/*
 * Tests the course attachment screens after a fresh login: a course page whose chapters expand
 * into files that can be downloaded, paused, resumed, cancelled and opened. A second screen lists
 * downloaded courses, where they can be searched, and where files and whole courses are deleted.
 * Each downloaded file is stored in the app's external files directory under the MD5 of its URL.
 * The tests check progress and state through the resource ids of row icons. row finds a shown row
 * by title, icon reads the resource id behind a row's image, and file maps a URL to its stored
 * file.
 */
package com.selrivia.coral.profile.annex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.coral.R;
import com.selrivia.coral.utils.MD5;
import com.selrivia.phone.tuicore.component.TitleBarLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.AnnexApi;

public class AnnexTest extends AppTest {

    /**
     * Course JSON handed to the course page; its ids and names are what the rows and the
     * downloaded-courses list show.
     */
    static final String COURSE = "{\"course_id\":301,\"course_name\":\"Python 基础\",\"class_id\":12,\"class_name\":\"2024春季班\",\"cover\":\"\"}";
    static final String INTRO = "入门讲义.pdf";
    static final String EXERCISE = "练习题.txt";
    /** Logs in from the launcher and opens the course's attachments as the study page does. */
    /** The course page after 全部下载 of its open first chapter has fetched both files. */
    private static Activity downloadAllOfTheFirstChapter() throws Exception {
        Activity page = openCourse();
        RecyclerView list = page.findViewById(R.id.course_rcy);
        row(list, "第一章 入门").performClick();
        page.findViewById(R.id.annex_download_all).performClick();
        // A file is done when its action icon is the open arrow. The EXERCISE row is checked first
        // because icon throws on a row that is not shown, and && stops before that call.
        AppRun.waitFor(() -> row(list, EXERCISE) != null && icon(list, INTRO, R.id.iv_annex_action) == R.drawable.open_annex_arrow
                && icon(list, EXERCISE, R.id.iv_annex_action) == R.drawable.open_annex_arrow);
        return page;
    }

    private static Activity openCourse() throws Exception {
        // The same login as SignedIn.main, except that the remember-password toggle is not tapped.
        Activity login = AppRun.launchAndAgree();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password_edit)).setText("Study2024");
        login.findViewById(R.id.iv_check).performClick();
        login.findViewById(R.id.next_step_btn).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = AppRun.follow(login);
        // The course page is opened as the study page does; AppRun.follow starts the intent it
        // leaves behind.
        AnnexActivity.Companion.toActivity(main, 0, COURSE);
        Activity page = AppRun.follow(main);
        RecyclerView list = page.findViewById(R.id.course_rcy);
        AppRun.waitFor(() -> row(list, "第一章 入门") != null);
        return page;
    }

    /** The shown row with this title, or null. */
    static View row(RecyclerView list, String title) {
        // Only rows attached to the RecyclerView are scanned, so a row scrolled off screen counts
        // as missing and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Chapter rows carry tv_title and file rows carry tv_annex_title; each row is matched
            // on whichever it has.
            TextView text = row.findViewById(row.findViewById(R.id.tv_title) != null ? R.id.tv_title : R.id.tv_annex_title);
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        return null;
    }

    static int icon(RecyclerView list, String title, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icon states can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) row(list, title).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static File file(String url) {
        // The stored file is named by the MD5 of its URL, for example intro.pdf's URL maps to its
        // hash under getExternalFilesDir(null).
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), MD5.md5Password(url));
    }

    @Test
    public void twoFilesDownloadWithProgressOnePausedAndResumedAndAFinishedOneOpens() throws Exception {
        Activity page = openCourse();
        RecyclerView list = page.findViewById(R.id.course_rcy);
        row(list, "第一章 入门").performClick();
        AppRun.waitFor(() -> row(list, EXERCISE) != null);
        row(list, INTRO).findViewById(R.id.iv_annex_action).performClick();
        row(list, EXERCISE).findViewById(R.id.iv_annex_action).performClick();
        // The test waits for progress above zero so the pause lands partway through the download.
        AppRun.waitFor(() -> row(list, INTRO).findViewById(R.id.ll_downloading).getVisibility() == View.VISIBLE
                && ((ProgressBar) row(list, INTRO).findViewById(R.id.progress_bar)).getProgress() > 0);
        row(list, INTRO).findViewById(R.id.iv_annex_pause).performClick();

        // The exercise finishes while the intro stays paused, and the intro's pause button then
        // shows the start icon.
        AppRun.waitFor(() -> icon(list, EXERCISE, R.id.iv_annex_action) == R.drawable.open_annex_arrow);
        assertEquals(R.drawable.annex_start, icon(list, INTRO, R.id.iv_annex_pause));
        File intro = file("https://files.example/annex/301/intro.pdf");
        byte[] full = AnnexApi.body(INTRO, "0.5");
        // A partial file, longer than zero and shorter than the full body, shows that the pause
        // kept the bytes fetched so far.
        assertTrue(intro.length() > 0 && intro.length() < full.length);

        // The same button resumes the download.
        row(list, INTRO).findViewById(R.id.iv_annex_pause).performClick();
        AppRun.waitFor(() -> icon(list, INTRO, R.id.iv_annex_action) == R.drawable.open_annex_arrow);
        // After the resume, the file must equal the full body byte for byte.
        assertArrayEquals(full, Files.readAllBytes(intro.toPath()));
        assertArrayEquals(AnnexApi.body(EXERCISE, "0.3"), Files.readAllBytes(file("https://files.example/annex/301/exercise.txt").toPath()));

        // Tapping a finished file opens it with ACTION_VIEW and a MIME type matching its
        // extension.
        row(list, INTRO).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void downloadAllFillsTheDownloadedListWhereFilesAndCoursesAreDeleted() throws Exception {
        Activity page = downloadAllOfTheFirstChapter();
        // the locked section's file is left out
        assertFalse(file("https://files.example/annex/301/advanced.pdf").exists());

        Activity courses = AppRun.start(new Intent(page, AnnexCourseActivity.class));
        RecyclerView rows = courses.findViewById(R.id.course_rcy);
        AppRun.waitFor(() -> row(rows, "Python 基础") != null);
        // tv_annex_size shows how many files of the course are downloaded: two here.
        assertEquals("2", ((TextView) row(rows, "Python 基础").findViewById(R.id.tv_annex_size)).getText().toString());
        // downloading all is the course page's own button
        assertEquals(View.GONE, courses.findViewById(R.id.annex_download_all).getVisibility());
        // a search with no match, then a matching one, still searches the loaded courses
        EditText search = courses.findViewById(R.id.annex_name_search);
        search.setText("Java");
        // A search with no match shows the empty view.
        AppRun.waitFor(() -> courses.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        search.setText("Python");
        AppRun.waitFor(() -> row(rows, "Python 基础") != null);
        row(rows, "Python 基础").performClick();
        Activity mine = AppRun.follow(courses);
        RecyclerView files = mine.findViewById(R.id.course_rcy);
        // the section stays open as on the course page
        AppRun.waitFor(() -> row(files, EXERCISE) != null && row(files, INTRO) != null);
        // The second chapter has no downloaded file, so it has no row here.
        assertNull(row(files, "第二章 进阶"));

        ((TitleBarLayout) mine.findViewById(R.id.group_apply_title_bar)).getRightTitle().performClick();
        AppRun.waitFor(() -> row(files, EXERCISE).findViewById(R.id.cb_select).getVisibility() == View.VISIBLE);
        row(files, EXERCISE).performClick();
        mine.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        File exercise = file("https://files.example/annex/301/exercise.txt");
        // Deletion must remove both the file on disk and its row.
        AppRun.waitFor(() -> !exercise.exists() && row(files, EXERCISE) == null);
        assertTrue(row(files, INTRO) != null);

        Activity again = AppRun.start(new Intent(page, AnnexCourseActivity.class));
        RecyclerView left = again.findViewById(R.id.course_rcy);
        AppRun.waitFor(() -> row(left, "Python 基础") != null);
        // Reopening the list shows the count dropped from 2 to 1.
        assertEquals("1", ((TextView) row(left, "Python 基础").findViewById(R.id.tv_annex_size)).getText().toString());
        ((TitleBarLayout) again.findViewById(R.id.group_apply_title_bar)).getRightTitle().performClick();
        again.findViewById(R.id.select_all).performClick();
        again.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        // Deleting every course leaves the empty view and removes the intro file too.
        AppRun.waitFor(() -> again.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertFalse(file("https://files.example/annex/301/intro.pdf").exists());
    }

    @Test
    public void aSearchStillFiltersTheDownloadedCoursesWhenThePageComesBack() throws Exception {
        Activity page = downloadAllOfTheFirstChapter();

        // A controller is kept so the test can drive the activity's lifecycle itself.
        ActivityController<AnnexCourseActivity> courses = Robolectric.buildActivity(AnnexCourseActivity.class,
                new Intent(page, AnnexCourseActivity.class)).setup();
        RecyclerView rows = courses.get().findViewById(R.id.course_rcy);
        AppRun.waitFor(() -> row(rows, "Python 基础") != null);
        ((EditText) courses.get().findViewById(R.id.annex_name_search)).setText("Java");
        AppRun.waitFor(() -> row(rows, "Python 基础") == null);
        // leaving the app and coming back reloads the courses
        AtomicBoolean reloaded = new AtomicBoolean();
        // The observer is registered before the lifecycle steps, so any reload that calls
        // notifyDataSetChanged sets the flag.
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded.set(true);
            }
        });
        // pause, stop, restart, start and resume are the steps of leaving the app and coming back.
        courses.pause().stop().restart().start().resume();
        AppRun.waitFor(reloaded::get);
        // After the reload the "Java" filter still applies, so the course stays hidden and the
        // empty view shows.
        assertNull(row(rows, "Python 基础"));
        assertEquals(View.VISIBLE, courses.get().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aLockedFileOnlyTellsWhyAndACancelledDownloadCanStartAgain() throws Exception {
        Activity page = openCourse();
        RecyclerView list = page.findViewById(R.id.course_rcy);
        row(list, "第二章 进阶").performClick();
        AppRun.waitFor(() -> row(list, "进阶讲义.pdf") != null);
        // A file in a chapter the user may not open shows the lock icon instead of a download one.
        assertEquals(R.drawable.annex_file_lock, icon(list, "进阶讲义.pdf", R.id.iv_annex_action));
        row(list, "进阶讲义.pdf").findViewById(R.id.iv_annex_action).performClick();
        // Tapping the locked file only raises this toast; the check at the end shows nothing was
        // downloaded.
        AppRun.waitFor(() -> "您暂无该章节附件权限，请联系老师开通".equals(ShadowToast.getTextOfLatestToast()));

        row(list, "第一章 入门").performClick();
        AppRun.waitFor(() -> row(list, INTRO) != null);
        assertEquals(R.drawable.annex_file_download, icon(list, INTRO, R.id.iv_annex_action));
        row(list, INTRO).findViewById(R.id.iv_annex_action).performClick();
        AppRun.waitFor(() -> row(list, INTRO).findViewById(R.id.ll_downloading).getVisibility() == View.VISIBLE);
        // Cancel stops the download and hides its progress row.
        row(list, INTRO).findViewById(R.id.iv_annex_cancel).performClick();
        AppRun.waitFor(() -> row(list, INTRO).findViewById(R.id.ll_downloading).getVisibility() == View.GONE);
        assertEquals(R.drawable.annex_file_download, icon(list, INTRO, R.id.iv_annex_action));
        // A cancelled download leaves no file, and the row is back to the download icon, ready to
        // start again.
        assertFalse(file("https://files.example/annex/301/intro.pdf").exists());
        assertFalse(file("https://files.example/annex/301/advanced.pdf").exists());
    }
}
