public class b extends org.example.widgets.Widget {
    public a a = new a(2, "two");

    public void a() {
        render();
        System.out.println(a.b() + " " + a.a());
    }
}
