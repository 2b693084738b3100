/*
 * Opens channels in PlayerActivity, which Start creates when the main screen starts it, and reads
 * the URL handed to the shadow MediaPlayer. The update tests vary the stub's version and check
 * both the start-up dialog and the manual check.
 */
package at.mylist.stalker.mobile;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a channel and the update check. */
public class PlayerUpdateTest extends AppTest {

    @Test
    public void playerPlaysTheLinkAndStepsThroughTheVisibleList() {
        connectPortal();
        Start.tap("Спорт");
        Start.tap("Спорт Арена");
        shows("[PlayerActivity]", "Спорт Арена", "▶ Воспроизведение");
        // The player gets the stream link with a token that the portal resolved for channel 3.
        assertTrue(Start.playerSource(), Start.playerSource().startsWith(base + "/stream/3.ts?token="));
        // Next and previous walk the list as filtered on the main screen. A channel without a link
        // leaves the source empty and shows the portal's message.
        Start.tap("Следующий ⏭");
        assertTrue(Start.playerSource(), Start.playerSource().startsWith(base + "/stream/4.ts"));
        Start.tap("Следующий ⏭");
        shows("Пустой Канал", "Портал не создал ссылку потока.");
        assertEquals("", Start.playerSource());
        Start.tap("⏮ Предыдущий");
        Start.tap("⏮ Предыдущий");
        Start.tap("⏮ Предыдущий");
        shows("Спорт Арена", "▶ Воспроизведение");
        Start.tap("←");
        shows("[MainActivity]", "{Спорт ▼}");
    }

    @Test
    public void playbackErrorResolvesOnceMoreThenShowsTheError() {
        connectDirect(base + "/playlist.m3u");
        AtomicInteger attempts = new AtomicInteger();
        // Every source now fails to open. Two counted attempts show that the link is resolved and
        // tried once more before the error is shown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("Поток не открылся");
        });
        Start.tap("Тест Новости");
        shows("Поток не открылся");
        assertEquals(2, attempts.get());
    }

    @Test
    public void newerVersionShowsTheDialogAtStart() {
        // A version newer than the installed v1.24 makes the start-up check show the dialog.
        // Downloading hands the APK address to the system as a view intent.
        stub.updateVersion = "1.25";
        Start.launch();
        shows("Доступна новая версия v1.25", "Исправлены ошибки, ускорена загрузка каналов.", "Установлена версия v1.24.");
        Start.tap("Скачать");
        Intent view = shadowOf(Start.front()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base + "/download/mylist-stalker-1.25.apk", view.getDataString());
    }

    @Test
    public void sameVersionIsSilentAtStartAndToldOnAManualCheck() {
        Start.launch();
        lacks("Доступна новая версия", "toast:");
        Start.tap("Проверить обновление");
        toast("Установлена последняя версия v1.24");
        // With the stub stopped, the manual check reports that it could not check.
        stub.stop();
        Start.tap("Проверить обновление");
        toast("Не удалось проверить обновление");
    }
}
