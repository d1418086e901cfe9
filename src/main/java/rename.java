/*
 * Shows a form with a source file path and a destination file name, and copies the source file's
 * bytes into a new file of that name in the source's directory. The OK command starts copyFile on
 * a new thread when the name is not empty, and copyFile reports the outcome in the result item;
 * the close command ends the MIDlet. Both text fields are read when the copy runs, so edits to
 * either before OK take effect.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class rename extends Form implements CommandListener {

    private TextField tfSrcPath;

    /**
     * Read from the anonymous thread in commandAction, which is why it is not private.
     */
    TextField tfDestPath;

    private StringItem btOk, siRes;

    private Command cmdOk, cmdClose;

    rename(String path) {
        super("ファイルコピー");
        tfSrcPath = new TextField("コピー元", path, 120, TextField.ANY);
        append(tfSrcPath);
        String newName = "out.jpg";
        tfDestPath = new TextField("コピー先ファイル名", newName, 120, TextField.ANY);
        append(tfDestPath);
        siRes = new StringItem("結果", "");
        append(siRes);
        cmdOk = new Command("OK", Command.SCREEN, 0);
        addCommand(cmdOk);
        cmdClose = new Command("終了", Command.SCREEN, 0);
        addCommand(cmdClose);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdOk) {
            // An empty name does nothing and leaves the result text unchanged.
            if (tfDestPath.getString().length() > 0 ) {
                Thread thread = new Thread() {
                    public void run() {
                        copyFile( tfDestPath.getString() );
                    }
                };
                thread.start();
            }
        } else if (command == cmdClose) {
            app.midlet.notifyDestroyed();
        }
    }

    final void copyFile(String newName) {
        FileConnection fcin = null;
        FileConnection fcout = null;
        FileConnection fconn = null;
        DataInputStream in = null;
        OutputStream out = null;
        String path = tfSrcPath.getString();
        try {
            fcin = (FileConnection) Connector.open(path, Connector.READ);
            in = fcin.openDataInputStream();
            // The whole source is held in memory; its size is cast to int for the buffer length.
            byte[] data = new byte[(int) fcin.fileSize()];
            in.readFully(data);
            in.close();
            // The copy goes into the same directory as the source file
            String outPath = path.substring(0, path.lastIndexOf('/') + 1) + newName;
            try {
                fconn = (FileConnection) Connector.open(outPath);
                if (!fconn.exists()) {
                    fconn.create();
                    fcout = (FileConnection) Connector.open(outPath, Connector.WRITE);
                    out = fcout.openOutputStream();
                    out.write(data);
                    out.flush();
                    out.close();
                    siRes.setText("コピー完了");
                }
                else {
                    // An existing destination is never written to.
                    siRes.setText("同名ファイルは上書きできません");
                }
            } catch (IOException ioe) {
                // Failures while creating or writing the copy show the exception message as the
                // result.
                siRes.setText(ioe.getMessage());
            }
        } catch (IOException ie) {
            siRes.setText(ie.getMessage());
        } catch (Exception e) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
            }
        } finally {
            // Closes each stream and connection that was opened, including ones already closed
            // above; errors while closing are ignored.
            try {
                if (in != null) {in.close();}
                if (fcin != null) {fcin.close();}
                if (out != null) {out.close();}
                if (fcout != null) {fcout.close();}
                if (fconn != null) {fconn.close();}
            } catch (Exception e) {
            }
        }
    }
}
