import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class fdir extends List implements CommandListener {

    /**
     * Directory whose entries are on screen; commandAction builds every new path from it.
     */
    private String path;
    private String nextPath = "file:///";
    private Command[] command;
    /**
     * Position, counted among matching files only, of the first file shown; it moves by m_pageNum
     * per page and returns to 0 on entering a directory.
     */
    private int m_index = 0;
    private int m_pageNum = 5;


    public fdir() {
        super("画像選択", Choice.IMPLICIT);
        command = new Command[1];
        command[0] = new Command("選択", Command.SCREEN, 0);
        // As the select command of an IMPLICIT list, an item selection is delivered to
        // commandAction as command[0].
        setSelectCommand(command[0]);
        
        addCommand(command[0]);
        setCommandListener(this);
        openDir();
    }

    void openDir() {
        Enumeration enm = null;
        if (nextPath.equals("file:///")) {
            enm = FileSystemRegistry.listRoots();
        } else {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(nextPath, Connector.READ);
                enm = fc.list();
                fc.close();
            } catch (Exception e) {return;}
        }
        setTitle(nextPath);
        deleteAll();
        String name = "..";
        // Roots have no parent, so the first entry there ends the MIDlet instead of going up.
        if (nextPath.equals("file:///")) {
            append("CANCEL", null);
        } else {
            append(name, null);
        }
        int index = 0;
        if (m_index > 0) {
            append("<< 前のページ", null);
        }
        // Only names ending in ".asp" (any case) advance index; names ending in "/" are appended
        // wherever they occur. With m_index 5 and m_pageNum 5, files 5 to 9 are shown, file 10
        // becomes the next-page entry and later files are skipped.
        while (enm.hasMoreElements()) {
            name = (String) enm.nextElement();
            if (name.toLowerCase().endsWith(".asp")) {
                if (index >= m_index && index < m_index + m_pageNum) {
                    append(name, getIcon(nextPath + name));
                }
                else if (index == m_index + m_pageNum) {
                    append("次のページ >>", null);
                }
                index++;
            }
            else if (name.toLowerCase().endsWith("/")) {
                append(name, null);
            }
        }
        path = nextPath;
    }

    public void commandAction(Command c, Displayable displayable) {
        int index = getSelectedIndex();
        if (index < 0) return;
        String name = getString(index);
        if (name.equals("..")) {
            int pos = path.lastIndexOf('/', path.length() - 2);
            nextPath = path.substring(0, pos + 1);
        } else {
            nextPath = path + name;
        }
        if (c == command[0]) {
            if (name.equals("CANCEL")) {
                app.midlet.notifyDestroyed();
                return;
            }
            else if (name.equals("<< 前のページ")) {
                m_index -= m_pageNum;
                if (m_index < 0) m_index = 0;
                // Paging re-lists the same directory, so nextPath is reset from path plus the
                // entry name back to path.
                nextPath = path;
                // Listing runs on its own thread so commandAction returns without waiting for file
                // access.
                Thread thread = new Thread() {
                    public void run() {
                        openDir();
                    }
                };
                thread.start();
                return;
            }
            else if (name.equals("次のページ >>")) {
                m_index += m_pageNum;
                nextPath = path;
                Thread thread = new Thread() {
                    public void run() {
                        openDir();
                    }
                };
                thread.start();
                return;
            }
            // Reached by a directory entry and by "..", whose parent path also ends in "/"; paging
            // restarts at the first file.
            if (nextPath.endsWith("/") ) {
                m_index = 0;
                Thread thread = new Thread() {
                    public void run() {
                        openDir();
                    }
                };
                thread.start();
            }
            else if (name.toLowerCase().endsWith(".asp")) {
                Display.getDisplay(app.midlet).setCurrent(new rename(nextPath));
            }
        }
    }

    private Image getIcon(String path) {
        int tw = 32;
        int th = 32;
        FileConnection fc = null;
        DataInputStream in = null;
        Image imgThumb = Image.createImage(tw, th);
        Image image = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            in = fc.openDataInputStream();
            // The whole file is read so Image.createImage can decode it from bytes.
            byte[] data = new byte[(int) fc.fileSize()];
            in.readFully(data);
            in.close();
            fc.close();
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            try {
                if (in != null) {in.close();}
                if (fc != null) {fc.close();}
            } catch (Exception e2) {}
            // A read or decode failure yields the blank 32x32 image instead of an exception.
            return imgThumb;
        }
        try {
            Graphics g = imgThumb.getGraphics();
            int w = image.getWidth();
            int h = image.getHeight();
            // Scale down by copying one sampled source pixel per thumbnail pixel
            for (int x = 0; x < tw; x++) {
                for (int y = 0; y < th; y++) {
                    g.setClip(x, y, 1, 1);
                    // Offsetting the image by x*w/tw puts source pixel x*w/tw at thumbnail x; for
                    // w 320, x 1 draws at -9 so source pixel 10 lands there.
                    g.drawImage(image, x - (x * w / tw), y - (y * h / th), Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {}
        return imgThumb;
    }
}
