// Stand-in for ando.file.selector.IFileType (file.core selector module, not served): the kind of a chosen file.
package ando.file.selector;

public interface IFileType {
}
