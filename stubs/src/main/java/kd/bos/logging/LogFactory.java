// Stand-in for the platform's log factory: gives a Log writing to stderr.
package kd.bos.logging;

/**
 * Every logger prints to stderr under the class's simple name, unlike the platform's LogFactory,
 * which hands out loggers backed by its configured logging system.
 */
public final class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean verbose() {
            return "info".equalsIgnoreCase(System.getProperty("host.log"))
                    || "debug".equalsIgnoreCase(System.getProperty("host.log"));
        }

        private void write(String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(msg);
            int from = 0;
            int at;
            // "{}" placeholders take the arguments in order; a trailing Throwable is printed.
            while ((at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at);
                sb.append(args != null && argIndex < args.length ? String.valueOf(args[argIndex++]) : "{}");
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println("[" + level + "] " + name + ": " + sb);
            if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String msg, Object... args) {
            if (verbose()) {
                write("INFO", msg, args);
            }
        }

        @Override
        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, new Object[] {t});
        }
    }
}
