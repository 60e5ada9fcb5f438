/*
 * Bundles a file, its bytes, its MIME type, a name and a field name in one object. All values are
 * set in the constructor and only read afterward.
 */
package co.pellavio.ontracktrackables.entities;

import java.io.File;

public class FileObject {

    private File file;
    private byte[] bytes;
    private String mimeType, name, field;

    public FileObject(File file, byte[] bytes, String mimeType, String name, String field) {
        this.file = file;
        this.bytes = bytes;
        this.mimeType = mimeType;
        this.name = name;
        this.field = field;
    }

    public File getFile() {
        return file;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }
}
