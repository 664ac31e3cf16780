/*
 * Builds a catalog profile from a full package profile plus a set of seed catalog packages,
 * pulling in every package reachable from those seeds. construct indexes the full profile by
 * partial ID and records two kinds of edge: each package's dependencies, and reverse edges from a
 * seed to the packages that name it as a catalog. It then grows the package list breadth-first
 * until no new package appears. The result holds that closed list, a sorted map by full ID for
 * lookups, and the manufacturers seen across the list.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.Dependency;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FakeCatalogProfile extends CatalogProfile
{
    /**
     * Closed package list in discovery order: seeds first, then packages reached from them.
     */
    private final ImmutableList<Package> m_packages;
    /**
     * The same packages keyed by full ID, sorted so that partial-ID lookups can use ceiling
     * searches.
     */
    private final TreeMap<PackageId, Package> m_pkgMap;


    private FakeCatalogProfile(
        PackageProfile fullProfile, CatalogId catId, List<String> manus, List<String> manuIds,
        TrStrSet manuNames, List<Package> catPkgs,
        List<Package> allPkgs, TreeMap<PackageId, Package> pkgMap
    ) {
        super(
            fullProfile, catId, manus, manuIds, manuNames, catPkgs
        );

        m_packages = Immutable.copy(allPkgs);
        m_pkgMap = pkgMap;
    }


    /**
     * Each seed's partial ID must also occur in fullProfile, because its edge set is read from the
     * map built from fullProfile.
     */
    static FakeCatalogProfile construct(PackageProfile fullProfile, Data data)
    {
        HashMap<PackageId, Package> partIdToPkg = new HashMap<>();
        HashMap<PackageId, HashSet<PackageId>> partIdToDeps = new HashMap<>();

        for (Package pkg : fullProfile.getPackages()) {
            PackageId partPkgId = pkg.getPackageId().getPartialId(false);
            partIdToPkg.put(partPkgId, pkg);
            // Every partial ID starts with an empty edge set. The assert rejects two full-profile
            // packages that share a partial ID, where the later one would otherwise replace the
            // earlier.
            HashSet<PackageId> prev = partIdToDeps.put(partPkgId, new HashSet<PackageId>());
            assert prev == null;
        }

        ArrayList<Package> allPkgs = new ArrayList<>();
        TreeMap<PackageId, Package> pkgMap = new TreeMap<>();
        HashSet<PackageId> catPartIds = new HashSet<>();                    // partial IDs

        for (Package pkg : data.catPkgs) {                                  // This code lists package IDs to be included
            PackageId id = pkg.getPackageId();
            allPkgs.add(pkg);
            pkgMap.put(id, pkg);
            catPartIds.add(id.getPartialId(false));
        }

        for (Map.Entry<PackageId, Package> curPkgEnt : partIdToPkg.entrySet())
        {                                                                   // This loop collects the dependency edges between partial IDs.
            PackageId partId = curPkgEnt.getKey();
            Package curPkg = curPkgEnt.getValue();
            HashSet<PackageId> outRquSet = partIdToDeps.get(partId);

            for (Dependency dep : curPkg.getDependencies()) {
                PackageId reqId = dep.packageId.getPartialId(false);
                if (partIdToPkg.containsKey(reqId))
                    outRquSet.add(reqId);
            }

            // Reverse edge: if package P lists seed C among its catalogs, C's set gains P, so C
            // pulls P in.
            for (PackageId cat : curPkg.getCatalogs()) {
                PackageId reqId = cat.getPartialId(false);
                if (catPartIds.contains(reqId))
                    partIdToDeps.get(reqId).add(partId);
            }
        }

        // allPkgs grows inside this loop and size() is re-read on each pass, so the list works as
        // a breadth-first queue. pkgMap serves as the visited set, so each full ID is added once
        // and cycles end.
        for (int i = 0; i < allPkgs.size(); i++)
            for (PackageId id : partIdToDeps.get(allPkgs.get(i).getPackageId().getPartialId(false))) {
                Package pkg = partIdToPkg.get(id);
                PackageId fullId = pkg.getPackageId();
                if (!pkgMap.containsKey(fullId)) {
                    allPkgs.add(pkg);
                    pkgMap.put(fullId, pkg);
                }
            }

        assert allPkgs.size() == pkgMap.size();

        // data.manu and data.manuId go in first so they lead the lists, and LinkedHashSet keeps
        // first-seen order without duplicates. Empty manufacturer IDs are skipped, but names are
        // added as they are.
        LinkedHashSet<String> manuSet = new LinkedHashSet<>();
        LinkedHashSet<String> manuIdSet = new LinkedHashSet<>();
        manuSet.add(data.manu);
        manuIdSet.add(data.manuId);

        for (Package pkg : allPkgs) {
            manuSet.add(pkg.getManufacturer());

            String manuId = pkg.getManufacturerId();
            if (!manuId.isEmpty())
                manuIdSet.add(manuId);
        }

        ImmutableList<String> manuList = Immutable.copy(manuSet);
        ImmutableList<String> manuIdList = Immutable.copy(manuIdSet);

        return new FakeCatalogProfile(
            fullProfile, data.catId, manuList, manuIdList,
            data.manuNames, data.catPkgs, allPkgs, pkgMap
        );
    }


    /**
     * Returns only the seeds passed to the superclass, whereas getPackages returns the closed
     * list.
     */
    @Override
    public List<Package> getCatalogPackages() {
        return super.getCatalogPackages();
    }


    @Override
    public ImmutableList<Package> getPackages() {
        return m_packages;
    }


    @Override
    public Package getPackage(PackageId id)
        throws PackageNotFoundException
    {
        Map.Entry<PackageId, Package> ent;
        Package pkg = null;

        // A full ID needs an exact key. For a partial ID only the first key at or above it is
        // tested, so a match is found only when matching full IDs sort directly after the partial
        // ID.
        if (!id.isPartial())
            pkg = m_pkgMap.get(id);
        else if ((ent = m_pkgMap.ceilingEntry(id)) != null
        &&       ent.getKey().isPartialMatch(id))
        {
            pkg = ent.getValue();
        }

        if (pkg == null)
            throw new PackageNotFoundException("package %s not assigned to catalog profile %s", id, getCatalogId());
        else
            return pkg;
    }


    @Override
    public boolean hasPackage(PackageId id) {
        if (!id.isPartial())
            return m_pkgMap.containsKey(id);

        PackageId key = m_pkgMap.ceilingKey(id);
        return key != null && key.isPartialMatch(id);
    }




    /**
     * Input for construct. Its collections start empty here and must be filled before construct
     * reads them.
     */
    static final class Data
    {
        final CatalogId catId;
        final String manu;
        final String manuId;
        final TrStrSet manuNames = new TrStrSet();
        final ArrayList<Package> catPkgs = new ArrayList<>();


        Data(CatalogId catId, String manu, String manuId) {
            this.catId = catId;
            this.manu = manu;
            this.manuId = manuId;
        }
    }
}
