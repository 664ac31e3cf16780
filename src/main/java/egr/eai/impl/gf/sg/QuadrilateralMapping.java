/*
 * Holds a texture mapping defined by four corners, kept as a fixed-size read-only list and
 * recorded as twelve coordinates in the mapping parameters. The constructor writes the quad as the
 * patch d + c·s + b·t + a·s·t, which gives pts[0], pts[1], pts[2] and pts[3] at (s,t) = (0,0),
 * (1,0), (1,1) and (0,1). From these spans and the unit normal it precomputes quadratic
 * coefficients for u and v, and those coefficients divided by their leading terms.
 */
package egr.eai.impl.gf.sg;

import egr.eai.gf.sg.IMapping;
import egr.eai.types.Vector3;
import egr.generic.Algorithm;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

class QuadrilateralMapping extends Mapping
{

    private final AbstractList<Vector3> m_pts;

    private Vector3 m_na;

    private Vector3 m_nb;

    private Vector3 m_nc;

    private Vector3 m_nd;

    private double m_du0;

    private double m_du1;

    private double m_du2;

    private double m_dv0;

    private double m_dv1;

    private double m_dv2;

    private boolean m_uaxespar;

    private boolean m_vaxespar;

    private Vector3 m_qux;

    private Vector3 m_quy;

    private Vector3 m_qvx;

    private Vector3 m_qvy;

    private double m_dux;

    private double m_duy;

    private double m_dvx;

    private double m_dvy;

    QuadrilateralMapping(Vector3[] pts /* copy of index 0 to 3 will apply */)
    {
        // Because this AbstractList overrides only get and size, set, add and remove are rejected,
        // so callers of getPoints cannot replace corners; the list holds the same Vector3 objects
        // as pts.
        m_pts = new AbstractList<Vector3>()
        {

            // Copies exactly four references; a shorter array would be padded with nulls, but the
            // span computation below reads pts[3] and fails first.
            private final Vector3[] m_pts = Arrays.copyOf(pts, 4);

            @Override
            public Vector3 get(int index)
            {
                return m_pts[index];
            }

            @Override
            public int size()
            {
                return m_pts.length;
            }
        };
        // spans vectors of the quad
        Vector3 a = pts[0].sub(pts[3]).add(pts[2]).sub(pts[1]);
        // For the unit square (0,0,0), (1,0,0), (1,1,0), (0,1,0), a is zero, b = (0,1,0), c =
        // (1,0,0) and d is the origin; a is zero for every parallelogram.
        Vector3 b = pts[3].sub(pts[0]);
        Vector3 c = pts[1].sub(pts[0]);
        Vector3 d = pts[0];
        // n is unit normal vector to quad
        Vector3 n = pts[2].sub(pts[1]).cross(pts[0].sub(pts[1])).negate().normalize();
        m_na = a.cross(n);
        m_nb = b.cross(n);
        m_nc = c.cross(n);
        m_nd = d.cross(n);
        m_du0 = m_nc.dot(d);
        m_du1 = m_na.dot(d) + m_nc.dot(b);
        m_du2 = m_na.dot(b);
        m_dv0 = m_nb.dot(d);
        m_dv1 = m_na.dot(d) + m_nb.dot(c);
        m_dv2 = m_na.dot(c);
        double h;
        // u axes parameter
        h = Math.abs(m_du2);
        // When |du2| is below EPSILON the scaled u terms are skipped, leaving m_qux and m_quy null
        // and m_dux and m_duy zero; the unit square sets both flags because a is zero.
        m_uaxespar = (h < Algorithm.EPSILON);
        if (!m_uaxespar)
        {
            m_qux = m_na.div(2 * m_du2);
            m_dux = -m_du1 / (2 * m_du2);
            m_quy = m_nc.negate().div(m_du2);
            m_duy = m_du0 / m_du2;
        }
        // v axes parameter
        h = Math.abs(m_dv2);
        m_vaxespar = (h < Algorithm.EPSILON);
        if (!m_vaxespar)
        {
            m_qvx = m_na.div(2 * m_dv2);
            m_dvx = -m_dv1 / (2 * m_dv2);
            m_qvy = m_nb.negate().div(m_dv2);
            m_dvy = m_dv0 / m_dv2;
        }
        // Packs x, y and z of each corner in corner order.
        double[] _4xyz = new double[12];
        Vector3 pt;
        int i = 0;
        for (int j = 0; j < 4; ++j)
        {
            pt = pts[j];
            _4xyz[i++] = pt.x;
            _4xyz[i++] = pt.y;
            _4xyz[i++] = pt.z;
        }
        m_params.set(IMapping.Type.Quadrilateral, _4xyz);
    }

    @Override
    public QuadrilateralMapping clone()
    {
        return (QuadrilateralMapping) super.clone();
    }

    final List<Vector3> getPoints()
    {
        return m_pts; // no copy
    }

    @Override
    public Vector3 map(Vector3 p, Vector3 normal)
    {
        throw new UnsupportedOperationException();
    }

}
