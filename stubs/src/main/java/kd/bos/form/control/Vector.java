// Stand-in for the platform's vector icon control: a clickable icon (click listeners of the base control).
package kd.bos.form.control;

public class Vector extends Control {
}
