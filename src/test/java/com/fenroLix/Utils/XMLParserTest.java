package com.fenroLix.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenroLix.items.Cliente;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    /** A login reply as Connector hands it to LoginFragment: lines joined with "\n". */
    @Test
    public void readsTheLoginReply() {
        Cliente cl = new XMLParser().parsealogin("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<respuesta>\n<codigo>004</codigo>\n<descripcion>Login correcto</descripcion>\n"
                + "<nombre>Ana Ruiz</nombre>\n<es_empresa>false</es_empresa>\n"
                + "<avatar>http://127.0.0.1/avatar/ana.png</avatar>\n</respuesta>\n");
        assertEquals("004", cl.codigo);
        assertEquals("Ana Ruiz", cl.nombre);
        assertEquals("http://127.0.0.1/avatar/ana.png", cl.avatar);
    }

    /** An optional element sent empty: its field stays empty and the next field is read. */
    @Test
    public void anEmptyAvatarLeavesTheNextFieldItsOwnValue() {
        Cliente cl = new XMLParser().parsealogin("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<respuesta><codigo>004</codigo><nombre>Ana Ruiz</nombre><avatar></avatar>"
                + "<permite_cobro_tpv>true</permite_cobro_tpv></respuesta>\n");
        assertEquals("", cl.avatar);
        assertEquals("true", cl.cobro_tpv);
    }
}
