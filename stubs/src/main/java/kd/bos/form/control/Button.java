// Stand-in for the platform's button control: caption plus the base control's click listeners.
package kd.bos.form.control;

public class Button extends Control {
}
