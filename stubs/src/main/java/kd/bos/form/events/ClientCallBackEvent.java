// Stand-in for the platform's client callback event: the name given to addClientCallBack and its parameter.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private final String name;
    private final transient Object parameter;

    public ClientCallBackEvent(Object source, String name, Object parameter) {
        super(source);
        this.name = name;
        this.parameter = parameter;
    }

    public String getName() {
        return name;
    }
}
