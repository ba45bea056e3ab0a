package state;

/** The letter whose words LetterWords shows: its name and its code in request 110. */
public final class CurrentLetter {
    public static String letter = "";
    public static String letterCode = "";

    private CurrentLetter() {
    }
}
