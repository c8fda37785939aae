// Stand-in for ando.file.selector.FileType (file.core selector module, not served): the file kinds the selector tells apart.
package ando.file.selector;

public enum FileType implements IFileType {
    IMAGE, VIDEO, AUDIO, UNKNOWN
}
