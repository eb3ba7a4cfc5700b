package uty;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a receipt as PDF from the text prepared by Connettore.elaboraricevutapdf: one line per
 * CRLF, ~2 starts bold and ~1 ends it, a line holding an img tag places the image saved in
 * rc.dirtemp, and @& starts a new paragraph.
 */
public class TsPdf {
    private RigaComando rc;
    /**
     * Only the first img tag on a line is used.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]*src=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    public TsPdf(RigaComando rc) {
        this.rc = rc;
    }

    public void go(String testo, String nomefile) throws Exception {
        Font normale = new Font(Font.HELVETICA, 9, Font.NORMAL);
        Font grassetto = new Font(Font.HELVETICA, 9, Font.BOLD);
        Document documento = new Document();
        PdfWriter.getInstance(documento, new FileOutputStream(nomefile));
        documento.open();
        Paragraph paragrafo = new Paragraph();
        // Bold state carries over across lines and paragraphs until a ~1 is seen.
        boolean bold = false;
        // Only CRLF separates lines, so a lone LF stays inside a line.
        for (String riga : testo.split("\r\n")) {
            Matcher m = IMG.matcher(riga);
            if (m.find()) {
                // The paragraph built so far is flushed first so the image keeps its place in the
                // text. Any text on the same line as the img tag is dropped by the continue.
                documento.add(paragrafo);
                paragrafo = new Paragraph();
                // Only the file name of src is used, so the image must already be saved in
                // rc.dirtemp.
                documento.add(Image.getInstance(rc.dirtemp + File.separator + new File(m.group(1)).getName()));
                continue;
            }
            // Limit -1 keeps trailing empty pieces, so an @& at line end still opens a new
            // paragraph.
            String[] parti = riga.split("@&", -1);
            for (int k = 0; k < parti.length; k++) {
                if (k > 0) {
                    documento.add(paragrafo);
                    paragrafo = new Paragraph();
                }
                // Splits before each marker and keeps it, so every piece starts with ~2, ~1 or
                // plain text.
                for (String pezzo : parti[k].split("(?=~[12])")) {
                    if (pezzo.startsWith("~2")) {
                        bold = true;
                        // A marker with no text after it adds an empty chunk.
                        pezzo = pezzo.substring(2);
                    } else if (pezzo.startsWith("~1")) {
                        bold = false;
                        pezzo = pezzo.substring(2);
                    }
                    paragrafo.add(new Chunk(pezzo, bold ? grassetto : normale));
                }
            }
            // Each input line ends with a newline, including lines that produced no text.
            paragrafo.add(Chunk.NEWLINE);
        }
        documento.add(paragrafo);
        documento.close();
    }
}
