/*
 * Covers the Films screen: paging and sorting the reel, a film's details with favourites and a
 * serial's episodes, search by actor from the details, a typed search narrowed by year, and search
 * by audio language. Each test first calls films(), which starts a new Host, marks the request log
 * and opens Films. The helpers below all use the host and logStart fields it sets, so films() must
 * come first in every test. Checks combine the shown texts with the requests logged since that
 * mark.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/** Films: the reel, a film's details and film search, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {
    /**
     * Set by films(); null before it, and every helper below reads it.
     */
    private Host host;
    /**
     * The log point films() takes before the start, so requests() also includes the start's own
     * requests.
     */
    private long logStart;

    /** Starts the program and opens Films from the menu; the first film of "All films" has the focus. */
    private Host films() throws Exception {
        logStart = Seen.mark();
        host = new Host().start(null);
        keys("BACK", "DPAD_DOWN", "DPAD_CENTER");
        return host;
    }

    /**
     * Sends each key through host.play, in order.
     */
    private void keys(String... keys) {
        for (String k : keys) host.play(k);
    }

    private void right(int n) {
        for (int i = 0; i < n; i++) host.key("DPAD_RIGHT");
    }

    /** The server's requests since films() started. */
    private String requests() throws Exception {
        return Seen.log(logStart);
    }

    /**
     * Joined with "|" so neighbouring items can be checked in order as one substring.
     */
    private String texts() {
        return String.join("|", host.texts());
    }

    /**
     * Each text is matched as a substring of the joined texts, so part of a longer label counts.
     * The message lists everything shown.
     */
    private void assertShows(String... texts) {
        List<String> shown = host.texts();
        for (String t : texts) assertTrue(t + " in " + shown, String.join("|", shown).contains(t));
    }

    @Test
    public void reelLoadsPagesAsTheUserScrollsAndSorts() throws Exception {
        films();
        assertShows("Все фильмы", "Путь домой", "Летний ветер");
        // From the first film, 16 rights land on the 17th, which needs page 1 because pages are
        // numbered from 0.
        right(16);   // past the first page of 16
        assertTrue(requests().contains("page=film&parentid=a&pagenum=1"));
        assertShows("Тень маяка");
        keys("MENU");
        assertShows("Sort order", "By name, A to Z");
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");   // by name, A to Z
        // Sorting reloads from page 0 with order=1&desc=1, while the searches below send
        // order=2&desc=0.
        assertTrue(requests().contains("page=film&parentid=a&pagenum=0&keyword=&order=1&desc=1"));
        // The category title must be followed directly by these two films, in this order.
        assertTrue(texts(), texts().contains("Все фильмы|Город под куполом|Ёжик и облако"));
        keys("DPAD_DOWN", "DPAD_DOWN");   // "My films": nothing watched yet
        assertShows("Мои фильмы", "No films in this category");
    }

    @Test
    public void detailsFavouriteRecommendedAndSeries() throws Exception {
        films();
        keys("DPAD_CENTER");
        assertShows("Путь домой", "Recommended", "Код Альфа", "Play", "Add to favourites");
        // The first film's id is 1003, the film FilmPlayTest resumes.
        assertTrue(requests().contains("page=fulldescr&film_id=1003"));
        // Right moves from Play to the favourites button, and each Center toggles it, sending add
        // and then delete for the same id.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        assertShows("Remove from favourites");
        keys("DPAD_CENTER");
        assertShows("Add to favourites");
        assertTrue(requests().contains("page=addfilmtofavorites&filmid=1003"));
        assertTrue(requests().contains("page=delfilmtofavorites&filmid=1003"));
        keys("BACK");
        // Back returns to the reel on the first film, and three rights reach the fourth, the
        // serial.
        right(3);
        keys("DPAD_CENTER");
        assertShows("Тихая гавань", "Episodes");
        keys("DPAD_RIGHT", "DPAD_CENTER");
        assertShows("Сезон 1", "Серия 1", "Серия 2", "Серия 3");
    }

    @Test
    public void searchByActorFromTheDetails() throws Exception {
        films();
        keys("DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        assertShows("Director:", "Алан Грей", "Cast:", "Джон Хилл");
        keys("DPAD_DOWN", "DPAD_CENTER");   // the actor
        assertShows("Все фильмы - By actor", "Путь домой", "Лаборатория");
        // The actor's name becomes the keyword, and moreparam=goactor marks the search as by
        // actor.
        assertTrue(requests().contains("page=film&parentid=a&pagenum=0&keyword=Джон Хилл&order=2&desc=0&moreparam=goactor"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")   // a TV's screen: the search field keeps its width beside the title's image
    public void searchTypedByTitleThenByYear() throws Exception {
        films();
        keys("MENU", "DPAD_CENTER");   // Search: the field has the focus
        host.type("2021");
        keys("ENTER");
        // Enter searches with moreparam=gofilm.
        assertTrue(requests().contains("page=film&parentid=a&pagenum=0&keyword=2021&order=2&desc=0&moreparam=gofilm"));
        keys("DPAD_RIGHT", "DPAD_CENTER");   // the field's filter: search in
        assertShows("Search in", "Everywhere", "By title", "By year", "By director");
        keys("DPAD_DOWN", "DPAD_CENTER");   // by year, below by title
        // Changing the filter repeats the same keyword, with only moreparam changed from gofilm to
        // goyear.
        assertTrue(requests().contains("page=film&parentid=a&pagenum=0&keyword=2021&order=2&desc=0&moreparam=goyear"));
        assertShows("Все фильмы - By year", "Летний ветер", "Три кота и пёс", "Снежная команда");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void searchByAudioLanguage() throws Exception {
        films();
        keys("BACK", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");   // context icons: search, sort, language
        assertShows("Audio language", "Русский", "English");
        keys("DPAD_DOWN", "DPAD_CENTER");   // English, below Русский
        host.type("Ко");
        keys("ENTER");
        // [^\n]* keeps lang=en on the search request's own log line, and the pattern needs a space
        // right after it.
        assertTrue(requests().matches("(?s).*page=film&parentid=a&pagenum=0&keyword=Ко&order=2&desc=0&moreparam=gofilm&[^\\n]*&lang=en .*"));
        assertShows("Все фильмы - Audio language \"English\"", "Код Альфа");
        // This title also contains the typed "Ко", yet is absent: the English-audio filter leaves
        // it out.
        assertTrue(texts(), !texts().contains("Кот в сапогах"));
    }
}
