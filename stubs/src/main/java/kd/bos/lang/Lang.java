// Stand-in for the platform's language enum: the languages a request can run in; get() gives the current one.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
