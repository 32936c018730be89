// Stand-in for the platform's message box buttons option.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo
}
