// Stand-in for the platform's logger: placeholder-formatted messages; warn and error go to stderr, info and debug only with -Dhost.log=info.
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);
}
