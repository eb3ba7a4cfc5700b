package uty;

/**
 * Progress display used by every program: a window (Video) or standard output (NoVideo).
 */
public interface IVideo {
    void setVisible(boolean visibile);

    void settalabel(String testo);

    void avanza(int passo);

    /**
     * In Video this sets the bar to a position rather than adding to it.
     */
    void avanza(int passo, float incremento);

    void videolog(String riga);
}
