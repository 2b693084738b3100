/*
 * Robolectric walk-throughs of the playlist editor against the stub data. They cover categories,
 * the channel dialog, selection with bulk actions and the trash, the saved M3U file, the share
 * link, settings backup and the processed-playlist list. Each test taps and types by visible text
 * through Start, checks screen text and toasts, and often goes back to MainActivity to see the
 * edits applied. The tall h1200dp screen keeps the list rows laid out, which drag relies on
 * because it reads rows with getChildAt.
 */
package at.mylist.stalker.mobile;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The editor's jobs, from MainActivity's button to the result on the main list. */
@Config(qualifiers = "h1200dp")
public class EditorTest extends AppTest {

    @Test
    public void hiddenCategoryAndFavouriteReachTheMainList() {
        openEditor();
        Start.tap("Новости / ✎");
        Start.tap("🙈 Скрыть категорию");
        shows("👁 Показать категорию", "🙈 скрыта");
        Start.tap("Закрыть");
        Start.tap("Спорт");
        Start.tap("Футбол Тест");
        Start.tap("☆ Добавить в избранное");
        shows("⭐ В избранном — убрать");
        Start.tap("Сохранить");
        shows("⭐ Футбол Тест");
        Start.tap("←");
        Start.tap("←");
        // Hiding Новости takes its 2 channels off the main list, so 3 of the stub's 5 channels
        // remain.
        shows("[MainActivity]", "Подключено · редактор применён · 3 каналов");
        lacks("• Тест Новости");
        Start.tap("⭐ Избранное");
        shows("1 каналов", "• Футбол Тест");
    }

    @Test
    public void categoriesCreateRenameTrashRestoreSearchAndReorder() {
        openEditor();
        Start.tap("➕ Новая категория");
        Start.type("Название категории", "Мои");
        Start.tap("Сохранить");
        toast("Категория «Мои» создана");
        // A newly created category starts with no channels.
        shows("• 📂 | Мои | 0 каналов");
        Start.tap("Новости / ✎");
        Start.tap("✏ Переименовать категорию");
        Start.type("Новое название", "Инфо");
        Start.tap("Сохранить");
        shows("• 📂 | Инфо | 2 каналов");
        lacks("Новости |");
        Start.tap("Спорт / ✎");
        Start.tap("🗑 Переместить категорию в корзину");
        Start.tap("В корзину");
        lacks("• 📂 | Спорт");
        Start.tap("🗑 Корзина (1)");
        // Спорт arrives in the trash together with all 3 of its channels.
        shows("🗑 Корзина • Категории", "Спорт | 3 каналов  •  в корзине");
        Start.tap("Спорт");
        Start.tap("♻ Восстановить категорию");
        toast("Категория восстановлена");
        Start.tap("← Назад из корзины");
        // After the restore, Мои, Инфо and Спорт make 3 categories.
        shows("3 катег.", "• 📂 | Спорт");
        Start.type("Поиск категории", "инф");
        shows("1 катег.", "Инфо");
        Start.type("Поиск категории", "");
        String screen = Start.screen();
        // Мои is listed before Инфо, and dragging row 0 onto row 1 swaps them.
        assertTrue(screen, screen.indexOf("| Мои |") < screen.indexOf("| Инфо |"));
        drag(0, 1);
        screen = Start.screen();
        assertTrue(screen, screen.indexOf("| Инфо |") < screen.indexOf("| Мои |"));
    }

    @Test
    public void channelDialogRenamesMovesHidesTrashesResetsAndReorders() {
        openEditor();
        Start.tap("Новости");
        shows("📂 Новости", "2 каналов");
        drag(0, 1);
        String screen = Start.screen();
        // Dragging inside a category reorders its channels in the same way.
        assertTrue(screen, screen.indexOf("Второй Новостной") < screen.indexOf("Тест Новости"));
        Start.tap("Тест Новости");
        Start.type("Название канала", "Первый");
        Start.tap("📂  Новости   ›");
        Start.tap("Спорт");
        Start.tap("Сохранить");
        toast("Канал перенесён в «Спорт»");
        // One of the two channels in Новости is left.
        shows("1 каналов");
        Start.tap("Второй Новостной");
        Start.tap("🙈 Скрыть канал");
        Start.tap("Сохранить");
        shows("🙈 скрыт");
        Start.tap("←");
        // Спорт now holds its 3 channels plus the one moved in, 4 in all.
        shows("• 📂 | Спорт | 4 каналов");
        Start.tap("Спорт");
        Start.tap("Первый");
        Start.tap("🗑 Переместить канал в корзину");
        Start.tap("Сохранить");
        // Trashing Первый drops Спорт back to 3 channels and sets the trash counter to 1.
        shows("3 каналов", "🗑 Корзина (1)");
        Start.tap("🗑 Корзина (1)");
        Start.tap("Первый");
        Start.tap("♻ Восстановить канал");
        Start.tap("← Назад из корзины");
        Start.tap("Первый");
        Start.tap("↩ Сбросить правки этого канала");
        toast("Правки канала сброшены");
        // Resetting the channel's edits undoes both the rename and the move, so Первый leaves
        // Спорт.
        lacks("Первый");
        Start.tap("←");
        Start.tap("←");
        // On the main list Тест Новости is back under Новости, and with Второй Новостной still
        // hidden, 4 of the 5 channels remain.
        shows("Подключено · редактор применён · 4 каналов", "• Тест Новости | Новости");
        lacks("Второй Новостной");
    }

    @Test
    public void selectionBulkActionsAndTrash() {
        openEditor();
        Start.tap("Спорт");
        Start.tap("☑ Выбрать");
        Start.tap("Спорт Арена");
        Start.tap("Футбол Тест");
        shows("Выбрано каналов: 2");
        Start.tap("Действия с выбранными…");
        Start.tap("🗑 Переместить каналы в корзину");
        Start.tap("В корзину");
        toast("Каналы перемещены в корзину");
        // Two of the three channels in Спорт went to the trash, leaving 1.
        shows("1 каналов", "🗑 Корзина (2)");
        Start.tap("🗑 Корзина (2)");
        Start.tap("Спорт Арена");
        Start.tap("♻ Восстановить канал");
        toast("Канал восстановлен");
        Start.tap("Футбол Тест");
        Start.tap("⛔ Удалить навсегда из MyList");
        Start.tap("Удалить навсегда");
        toast("Канал удалён навсегда из MyList");
        shows("0 в корзине");
        Start.tap("← Назад из корзины");
        // One channel restored and one deleted for good leaves Спорт with 2 channels.
        shows("2 каналов");
        lacks("Футбол Тест");
        Start.tap("←");
        Start.tap("☑ Выбрать");
        Start.tap("☑ Выбрать всё");
        shows("Выбрано категорий: 2");
        Start.tap("Действия с выбранными…");
        Start.tap("🙈 Скрыть категории");
        toast("Категории скрыты");
        Start.tap("←");
        // With both categories hidden, the main list is empty.
        shows("[MainActivity]", "0 каналов");
    }

    @Test
    public void m3uFileLeavesOutTrashAndKeepsRenames() throws Exception {
        openEditor();
        Start.tap("Спорт");
        Start.tap("Футбол Тест");
        Start.tap("🗑 Переместить канал в корзину");
        Start.tap("Сохранить");
        Start.tap("Спорт Арена");
        Start.type("Название канала", "Арена & Плюс");
        Start.tap("Сохранить");
        Start.tap("💾 Мой M3U");
        Start.tap("💾 Сохранить M3U файл");
        toast("M3U файл сохранён");
        String m3u = new String(Files.readAllBytes(Start.lastDocument.toPath()), "UTF-8");
        // The file starts with the #EXTM3U header, keeps the renamed title with its ampersand as
        // is, and points its streams at the stub.
        assertTrue(m3u, m3u.startsWith("#EXTM3U\n") && m3u.contains("tvg-name=\"Арена & Плюс\"") && m3u.contains(base + "/stream/3.ts?token="));
        // The trashed channel must not appear in the file.
        assertFalse(m3u, m3u.contains("Футбол Тест") || m3u.contains("Пустой Канал"));
    }

    @Test
    public void shareLinkIsCreatedThenUpdatedUnderTheSameUrl() throws Exception {
        connectDirect(base + "/playlist.m3u");
        Start.tap("✏  Редактор");
        Start.tap("💾 Мой M3U");
        Start.tap("🔗 Получить M3U ссылку");
        shows("M3U ссылка готова", "Эта же ссылка будет обновляться при следующем сохранении");
        // Finds the share link on screen: the stub's base, then /share/, then non-space
        // characters.
        Matcher link = Pattern.compile(Pattern.quote(base) + "/share/\\S+").matcher(Start.screen());
        assertTrue(link.find());
        String url = link.group();
        assertTrue(get(url).contains(",Тест Новости\n" + base + "/stream/1.ts"));
        Start.tap("Закрыть");
        Start.tap("Новости");
        Start.tap("Тест Новости");
        Start.type("Название канала", "Новости Плюс");
        Start.tap("Сохранить");
        Start.tap("💾 Мой M3U");
        Start.tap("🔄 Обновить мою M3U ссылку");
        // The URL stays the same because PlaylistShareClient sends a stored token with the upload,
        // while the text behind the link changes.
        shows(url);
        String text = get(url);
        assertTrue(text, text.contains(",Новости Плюс\n") && !text.contains("Тест Новости"));
        Start.tap("Закрыть");
        // With the stub stopped the upload cannot connect, so the network failure message from
        // PlaylistShareClient is expected.
        stub.stop();
        Start.tap("💾 Мой M3U");
        Start.tap("🔄 Обновить мою M3U ссылку");
        shows("M3U не создан", "Сервис M3U ссылок недоступен");
    }

    @Test
    public void settingsExportResetImportAndInfoDialogs() {
        openEditor();
        Start.tap("Новости / ✎");
        Start.tap("✏ Переименовать категорию");
        Start.type("Новое название", "Инфо");
        Start.tap("Сохранить");
        Start.tap("⋮");
        Start.tap("📦 Экспорт настроек редактора");
        // The export happens while the rename to Инфо is in effect, so the later import brings
        // that rename back after the reset.
        toast("Резервная копия сохранена");
        Start.tap("⋮");
        Start.tap("↩ Сбросить все правки этого портала");
        Start.tap("Сбросить");
        toast("Все правки сброшены");
        shows("• 📂 | Новости");
        Start.tap("⋮");
        Start.tap("📥 Импорт настроек редактора");
        toast("Настройки импортированы");
        shows("• 📂 | Инфо");
        Start.tap("⋮");
        Start.tap("ℹ Как пользоваться редактором");
        shows("Как пользоваться редактором", "Понятно");
        Start.tap("Понятно");
        Start.tap("💾 Мой M3U");
        Start.tap("ℹ Как работает M3U");
        shows("Как работает M3U", "Stalker-портал создать ссылки потоков");
    }

    @Test
    public void processedPlaylistsOpenProcessAgainAndDelete() {
        openEditor();
        Start.tap("←");
        Start.tap("⚙");
        // Opening the editor counted as one processed playlist, shown as 1/20.
        Start.tap("Обработанные плейлисты  (1/20)");
        shows("M3U ссылка ещё не создана");
        Start.tap("Открыть");
        // Opening the entry reconnects and lists all 5 stub channels.
        shows("Подключено · localhost · 5 каналов");
        Start.tap("⚙");
        Start.tap("Обработанные плейлисты  (1/20)");
        Start.tap("Обработать снова");
        shows("[EditorActivity]");
        Start.tap("←");
        Start.tap("⚙");
        Start.tap("Обработанные плейлисты  (1/20)");
        Start.tap("Удалить");
        // The second tap confirms the deletion.
        Start.tap("Удалить");
        toast("Обработанный плейлист удалён из приложения");
        shows("Обработанные плейлисты\n");
    }

    /** Drags the row at position from by its ≡ handle onto the row at position to. */
    private static void drag(int from, int to) {
        // Uses the first ListView in the front activity.
        ListView list = views(ListView.class).get(0);
        View source = list.getChildAt(from);
        View target = list.getChildAt(to);
        TextView handle = null;
        // Picks the ≡ handle among the TextViews whose parent is the source row.
        for (TextView text : views(TextView.class)) if (text.getParent() == source && "≡".contentEquals(text.getText())) handle = text;
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // This is the target point in screen coordinates: the list's on-screen top plus the target
        // row's top plus half its height.
        float y = at[1] + target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The handle gets its own ACTION_DOWN first, in its local coordinates. Only then does the
        // list see down, move and up at its horizontal centre.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The down lands 5 px inside the source row, and the move and up are stamped 50 and 100 ms
        // later at the target point.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, at[1] + source.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() / 2f, y, 0));
        Start.settle();
    }
}
