package uty;

/**
 * Chosen by NOVIDEO: no window, the log lines go to standard output.
 */
public class NoVideo implements IVideo {

    /**
     * rc is unused. The parameter only matches Video's constructor, so either class can be built
     * the same way.
     */
    public NoVideo(RigaComando rc) {
    }

    public void setVisible(boolean visibile) {
    }

    public void settalabel(String testo) {
    }

    public void avanza(int passo) {
    }

    public void avanza(int passo, float incremento) {
    }

    public void videolog(String riga) {
        // Only log lines are kept. Label and bar updates are dropped.
        System.out.println(riga);
    }
}
