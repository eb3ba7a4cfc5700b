/*
 * Shows a program's progress in a Swing window built once in the constructor, with a status label
 * on top, a bar from 0 to 100 in the middle and a read-only log below. Each IVideo call updates
 * one of these three components.
 */
package uty;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The progress window: a label, a 0-100 bar and a scrolling log.
 */
public class Video implements IVideo {
    private JFrame finestra;
    private JLabel etichetta = new JLabel(" ");
    private JProgressBar barra = new JProgressBar(0, 100);
    private JTextArea log = new JTextArea(12, 60);

    public Video(RigaComando rc) {
        finestra = new JFrame(rc.utente);
        // The close button neither ends nor hides the window, so hiding it is left to setVisible.
        finestra.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        log.setEditable(false);
        finestra.getContentPane().add(etichetta, BorderLayout.NORTH);
        finestra.getContentPane().add(barra, BorderLayout.CENTER);
        finestra.getContentPane().add(new JScrollPane(log), BorderLayout.SOUTH);
        finestra.pack();
    }

    public void setVisible(boolean visibile) {
        finestra.setVisible(visibile);
    }

    public void settalabel(String testo) {
        etichetta.setText(testo);
    }

    /**
     * Moves the bar on by passo.
     */
    public void avanza(int passo) {
        // The move is relative. JProgressBar keeps its value inside 0..100, so a value of 95 moved
        // on by 10 shows 100.
        barra.setValue(barra.getValue() + passo);
    }

    /**
     * Sets the bar to passo*incremento, so avanza(0, 0.0F) clears it.
     */
    public void avanza(int passo, float incremento) {
        barra.setValue((int) (passo * incremento));
    }

    public void videolog(String riga) {
        log.append(riga + "\n");
        // Moving the caret to the end keeps the newest line in view inside the scroll pane.
        log.setCaretPosition(log.getDocument().getLength());
    }
}
