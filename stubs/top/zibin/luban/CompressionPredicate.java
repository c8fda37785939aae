// Stand-in for top.zibin.luban.CompressionPredicate (Luban, not served): says whether a file should be compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
