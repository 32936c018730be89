// Stand-in for the platform's confirm box style.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
