/*
 * Drives the real main screen through Start's tap and type helpers against the stub server at
 * base, then checks the printed screen with the inherited shows, lacks and toast checks. Each test
 * covers one job: connecting, reconnecting after a restart, filtering the list, row content, saved
 * portals or refreshing.
 */
package at.mylist.stalker.mobile;

import android.widget.ImageView;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The main screen's jobs: connect, reconnect, list, EPG, logos, saved portals, refresh. */
public class MainScreenTest extends AppTest {

    @Test
    public void connectScreenThenPortalByUrlAndMac() {
        Start.launch();
        // Bracketed entries are empty fields shown by their hints, the way Start.describe prints
        // them.
        shows("[Portal URL, например http://server:port/c/]", "[MAC, например 00:1A:79:XX:XX:XX]", "Подключиться", "v1.24");
        Start.tap("Подключиться");
        // With both fields empty, connecting is refused with a toast.
        toast("Введите Portal URL и MAC");
        Start.type("Portal URL", base + "/c/");
        Start.type("MAC", "00-1a-79-00-00-01");
        Start.tap("Подключиться");
        shows("Подключено · localhost · 5 каналов", "• Тест Новости | Новости", "• Пустой Канал | Спорт");
        Start.tap("⚙");
        // The MAC typed with dashes and lower case reads back upper case with colons, so it is
        // normalized before it is kept.
        shows("[00:1A:79:00:00:01]");
    }

    @Test
    public void directLinkConnectsAndBadLinksAreRefused() {
        // An ftp link is refused by a toast. A wrong password reaches the stub, and its HTTP 401
        // shows as a toast and as a status line; only the right password connects.
        connectDirect("ftp://localhost/list.m3u");
        toast("Ссылка должна начинаться с http:// или https://");
        Start.type("Полная get.php", base + "/get.php?username=demo&password=wrong&type=m3u_plus");
        Start.tap("Подключить прямую ссылку");
        toast("Ссылка вернула HTTP 401");
        shows("Ошибка прямой ссылки");
        Start.type("Полная get.php", base + "/get.php?username=demo&password=secret&type=m3u_plus");
        Start.tap("Подключить прямую ссылку");
        shows("Подключено по ссылке · localhost · 5 каналов", "• Спорт Арена | Спорт");
    }

    @Test
    public void restartReconnectsToTheLastSource() {
        connectPortal();
        // launch keeps shared preferences, so each relaunch shows the app reconnecting by itself
        // to the source used last: first the portal, then the direct link that replaced it.
        Start.launch();
        shows("Подключено · localhost · 5 каналов");
        Start.tap("⚙");
        Start.type("Полная get.php", base + "/playlist.m3u");
        Start.tap("Подключить прямую ссылку");
        Start.launch();
        shows("Подключено по ссылке · localhost · 5 каналов");
    }

    @Test
    public void categorySearchAndCountNarrowTheList() {
        connectPortal();
        Start.tap("Спорт");
        shows("{Спорт ▼}", "3 каналов", "• Футбол Тест");
        lacks("• Тест Новости");
        // The search ignores case and works within the chosen category, so the lower-case 'арена'
        // finds the one sport channel.
        Start.type("Поиск канала", "арена");
        shows("1 каналов", "• Спорт Арена");
        lacks("• Футбол Тест");
        Start.tap("Все каналы");
        // Back on all channels, the search spans every group and matches two news names.
        Start.type("Поиск канала", "новост");
        shows("2 каналов", "• Тест Новости", "• Второй Новостной");
    }

    @Test
    public void rowsShowEpgAndLogos() {
        connectPortal();
        shows("Сейчас: Тест Новости: выпуск ");
        int withLogo = 0;
        // A drawable on any ImageView means at least one logo download finished during settling.
        for (ImageView image : views(ImageView.class)) if (image.getDrawable() != null) withLogo++;
        assertTrue("no logo was loaded into the rows", withLogo > 0);
    }

    @Test
    public void savedPortalsOpenAndDelete() {
        connectPortal();
        Start.tap("⚙");
        Start.tap("Мои порталы  (1)");
        shows(base + "/c/", MAC);
        Start.tap(base + "/c/");
        shows("Подключено · localhost · 5 каналов");
        Start.tap("⚙");
        Start.tap("Мои порталы  (1)");
        // Deleting the saved portal also drops the live connection and returns to the empty portal
        // form.
        Start.tap("✕");
        Start.tap("Удалить");
        toast("Портал полностью удалён");
        shows("Портал удалён · подключение отключено", "Мои порталы\n", "[Portal URL");
        Start.tap("Мои порталы");
        toast("Сохранённых порталов пока нет");
    }

    @Test
    public void refreshLoadsTheListAgain() {
        connectPortal();
        // With the stub stopped, refresh fails, which shows that it asks the server again instead
        // of reusing the loaded list.
        stub.stop();
        Start.tap("↻  Обновить");
        shows("Ошибка подключения");
    }
}
