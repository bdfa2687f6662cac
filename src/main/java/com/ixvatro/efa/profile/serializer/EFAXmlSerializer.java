/*
 * Converts journey-planning objects to and from trees of XmlElement nodes that use short tag
 * names. The toXml methods build elements from the bottom up: a trip holds its legs, each leg
 * holds its two points, its line, its route, passed stops, turn instructions and notes, and each
 * point holds a timestamp, a reference block and a list of name/value attributes. The fromXml
 * methods fill objects that the caller supplies, covering connections, favourites, lines, points
 * and via points. The class holds no mutable state beyond fixed tag names. A via point's dwell
 * time and transport mode are carried as point attributes on writing and are taken back out on
 * reading.
 */
package com.ixvatro.efa.profile.serializer;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class EFAXmlSerializer {

	/**
	 * Tag names used by both the writer and the reader. Some reading branches compare against
	 * equal string literals ("p", "n", "v") rather than these constants, so renaming a constant
	 * does not change what those branches read.
	 */
	private static final String TAG_DESCRIPTION = "de";
	private static final String TAG_USAGE = "u";
	private static final String TAG_POINT = "p";
	private static final String TAG_TIMESTAMP = "st";
	private final String TAG_TRIP = "tp";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	private final String TAG_LEGS = "ls";
	private final String TAG_LEG = "l";
	private final String TAG_NAME = "n";
	private final String TAG_VALUE = "v";
	
	/**
	 * Reads positionally: child 0 must be the origin point and child 1 the destination, which
	 * matches the order toXml(Connection) writes them in. An element with fewer than two children
	 * makes get(1) throw. The origin and destination are set only after both have been parsed.
	 */
	public void fromXml(XmlElement element, Connection connection){
		ViaPoint origin = new ViaPoint();
		this.fromXml(element.getChildren().get(0), origin);
		ViaPoint destination = new ViaPoint();
		this.fromXml(element.getChildren().get(1), destination);
		connection.setOrigin(origin);
		connection.setDestination(destination);
		
		// Only later children tagged "p" count as via points. A "label" child added by
		// toXml(FavoriteConnection) is therefore skipped here, and vias are appended to whatever
		// list the connection already holds.
		for(int i = 2; i < element.getChildren().size(); i++){
			XmlElement node = element.getChildren().get(i);
			if(node.getName().equals(TAG_POINT)){
				ViaPoint vp = new ViaPoint();
				this.fromXml(node, vp);
				connection.getVias().add(vp);
			}
		}
	}
	
	public void fromXml(XmlElement element, FavoriteConnection connection){
		this.fromXml(element, (Connection)connection);
		// The label is cleared first, so a stored favourite without a label, or with an empty
		// label element, ends up with "" rather than a previous value.
		connection.setLabel("");
		for(XmlElement node:element.getChildren()){
			if(node.getName().equals("label") && node.getContent()!=null){
				connection.setLabel(node.getContent());
			}
		}
	}
	
	/**
	 * The label is a child of the same "p" element that fromXml(Odv) reads; that reader ignores
	 * "label" children. Unlike the connection reader, this one does not clear the label when none
	 * is present.
	 */
	public void fromXml(XmlElement element, FavoriteOdv odv){
		this.fromXml(element, (Odv)odv);
		if(element.getName().equals(TAG_POINT)){
			for(XmlElement node:element.getChildren()){
				if(node.getName().equals("label") && node.getContent()!=null){
					odv.setLabel(node.getContent());
				}
			}
		}
	}
	
	/**
	 * Fills the line only when the element is tagged "m", the tag toXml(Line) writes. Any other
	 * element leaves the line unchanged. The "dv" child holds the branch, id and the other detail
	 * fields.
	 */
	public void fromXml(XmlElement element, Line line){
		if(element.getName().equals("m")){
			for(XmlElement node:element.getChildren()){
				if(node.getName().equals("n")){
					line.setName(node.getContent());
				}else if(node.getName().equals("nu")){
					line.setNumber(node.getContent());
				}else if(node.getName().equals("ty")){
					// A missing or non-numeric type makes Integer.parseInt throw
					// NumberFormatException, which propagates out of this method.
					line.setMotType(Integer.parseInt(node.getContent()));
				}else if(node.getName().equals("des")){
					line.setDestination(node.getContent());
				}else if(node.getName().equals(TAG_DESCRIPTION)){
					line.setDescription(node.getContent());
				}else if(node.getName().equals("dv")){
					for(XmlElement detattr:node.getChildren()){
						if(detattr.getName().equals("branch")){
							line.setBranch(detattr.getContent());
						}else if(detattr.getName().equals("li")){
							// "li" is written as branch followed by id, after "branch", so the id
							// is what follows the branch read there. For example, "AB12" after
							// branch "AB" gives id "12"; a null branch was written as "null".
							String content = detattr.getContent();
							if(content != null){
								line.setId(content.substring(String.valueOf(line.getBranch()).length()));
							}
						}else if(detattr.getName().equals("su")){
							line.setExtension(detattr.getContent());
						}else if(detattr.getName().equals("pr")){
							line.setProject(detattr.getContent());
						}else if(detattr.getName().equals("dct")){
							line.setDirection(detattr.getContent());
						}else if(detattr.getName().equals("ne")){
							line.setNet(detattr.getContent());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the point from a "p" element, reading each child by tag. Tags that are not recognised,
	 * such as "label", are ignored. Fields whose tags are absent keep their current values.
	 */
	public void fromXml(XmlElement element, Odv odv){
		if(element.getName().equals("p")){
			for(XmlElement node:element.getChildren()){
				String value = node.getContent();
				if(node.getName().equals("n")){
					// A name or type element with no content becomes "" rather than null.
					odv.setName(node.getContent() == null?"":node.getContent());
				}else if(node.getName().equals(TAG_DESCRIPTION)){
					odv.setDescription(value);
				}else if(node.getName().equals(TAG_USAGE)){
					// The usage written by toXml(Odv, usage) comes back as an ordinary attribute
					// under the key "usage". When the point is written again, it therefore appears
					// both as a "u" child and as an attribute.
					odv.getAttributes().put("usage", value);
				}else if(node.getName().equals("ty")){
					odv.setType(node.getContent() == null?"":node.getContent());
				}else if(node.getName().equals(TAG_TIMESTAMP)){
					// Each part defaults to 0 when its child is missing or not numeric. Dates were
					// written as eight-digit yyyyMMdd text and times as HHmm, so "0930" parses to
					// 930.
					int planned_date = 0;
					int planned_time = 0;
					int real_date = 0;
					int real_time = 0;
					for(XmlElement timeatt:node.getChildren()){
						try{
							if(timeatt.getName().equals("da")){
								planned_date = Integer.parseInt(timeatt.getContent());
							}else if(timeatt.getName().equals("t")){
								planned_time = Integer.parseInt(timeatt.getContent());
							}else if(timeatt.getName().equals("rda")){
								real_date = Integer.parseInt(timeatt.getContent());
							}else if(timeatt.getName().equals("rt")){
								real_time = Integer.parseInt(timeatt.getContent());
							}
						}catch(NumberFormatException nfe){
							// unparsable values keep their default of 0
						}
					}
					// The date and time integers are combined into one stamp each for the planned
					// and the real time.
					odv.setPlannedTime(DateTimeHelper.getStamp(planned_date, planned_time));
					odv.setRealTime(DateTimeHelper.getStamp(real_date,real_time));
				}else if(node.getName().equals("r")){
					for(XmlElement refatt:node.getChildren()){
						// Children without content are skipped entirely, so an empty reference
						// field leaves the matching point field as it was.
						if(refatt.getContent() == null) continue;
						if(refatt.getName().equals("id")){
							odv.setID(refatt.getContent()==null?"":refatt.getContent());
						}else if(refatt.getName().equals("gid")) {
							String globalId = refatt.getContent() == null?null:refatt.getContent();
							odv.getAdditionalStopInformation().globalId = globalId;
						}else if(refatt.getName().equals("stateless")){
							odv.setStatelessID(refatt.getContent());
						}else if(refatt.getName().equals("omc")){
							odv.setOmc(Integer.parseInt(refatt.getContent()));
						}else if(refatt.getName().equals("pc")){
							odv.setPlaceName(refatt.getContent());
						}else if(refatt.getName().equals("pid")){
							odv.setPlaceID(Integer.parseInt(refatt.getContent()));
						}else if(refatt.getName().equals("a")){
							odv.setPlatformString(refatt.getContent());
						}else if(refatt.getName().equals("c")){
							// Coordinates are stored as "x,y" with full double precision by
							// toXml(Odv). For example, "12.5,-3.0" sets x to 12.5 and y to -3.0.
							String[] coords = refatt.getContent().split(",");
							odv.setCoords(Double.parseDouble(coords[0]),Double.parseDouble(coords[1]));
						}else if(refatt.getName().equals("mt")){
							odv.setMapName(refatt.getContent()==null?"":refatt.getContent());
						}else if(refatt.getName().equals("ms")){
							odv.setMajorMot(Integer.parseInt((refatt.getContent()==null?"":refatt.getContent())));
						}
					}
				}else if(node.getName().equals(TAG_ATTRIBUTES)){
					// Each attribute child carries an "n" name and a "v" value. Pairs missing
					// either part are dropped, and a repeated name overwrites the earlier value.
					for(XmlElement attb:node.getChildren()){
						String name = null;
						String attValue = null;
						for(XmlElement attElem:attb.getChildren()){
							if(attElem.getName().equals("n")){
								name = attElem.getContent();
							}else if(attElem.getName().equals("v")){
								attValue = attElem.getContent();
							}
						}
						if(name != null && attValue != null){
							odv.getAttributes().put(name, attValue);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses the element as a fresh point and then moves the "DwellTime" and "Mot" attributes,
	 * which toXml(ViaPoint, usage) added, onto the via point itself.
	 */
	public void fromXml(XmlElement element, ViaPoint vp){
		Odv odv = new Odv();
		this.fromXml(element, odv);
		vp.setPoint(odv);
		// Removing the entries after parsing keeps them out of the point's attribute map, so they
		// live only on the via point. A non-numeric value makes parseInt throw before the removal
		// happens.
		if(odv.getAttributes().containsKey("DwellTime")){
			vp.setInterchangeDuration(Integer.parseInt(odv.getAttributes().get("DwellTime")));
			odv.getAttributes().remove("DwellTime");
		}
		if(odv.getAttributes().containsKey("Mot")){
			vp.setMot(Integer.parseInt(odv.getAttributes().get("Mot")));
			odv.getAttributes().remove("Mot");
		}
	}
	
	/**
	 * Builds an "attrs" element with one "attr" child per map entry, each holding an "n" and a "v"
	 * child. A null map gives an empty "attrs" element. Entries follow the map's iteration order.
	 */
	protected XmlElement getGenericAttributes(Map<String, String> attrs){
		XmlElement atrroot = new XmlElement(TAG_ATTRIBUTES);
		if(attrs != null){
			Iterator<String> it = attrs.keySet().iterator();
			while(it.hasNext()){
				XmlElement att = new XmlElement(TAG_ATTRIBUTE);
					
				String key = it.next();
				String value = attrs.get(key);
				XmlElement attn = new XmlElement(TAG_NAME);
				attn.setContent(key);
				att.addChild(attn);
				XmlElement attv = new XmlElement(TAG_VALUE);
				attv.setContent(value);
				att.addChild(attv);
				atrroot.addChild(att);
			}
		}
		return atrroot;
	}
	
	/**
	 * Each stop becomes one "s" string made of "id;name;date;time;x:y:map;", ending in a
	 * semicolon. Coordinates are cast to int, so x 10.9 and y 20.2 with map "M" give "10:20:M;". A
	 * null name is appended as "null".
	 */
	protected XmlElement getPassedStops(ArrayList<Odv> stops){
		XmlElement eroot = new XmlElement("pss");
		for(Odv stop:stops){
			XmlElement e = new XmlElement("s");
			StringBuilder content = new StringBuilder();
			content.append(stop.getID());content.append(";");
			content.append(stop.getName());content.append(";");
			content.append(DateTimeHelper.getDateString(stop.getPlannedTime(), "yyyyMMdd"));content.append(";");
			content.append(DateTimeHelper.getTimeString(stop.getPlannedTime(), "HHmm"));content.append(";");
			content.append((int)stop.getCoordX());content.append(":");content.append((int)stop.getCoordY());content.append(":");content.append(stop.getMapName());content.append(";");
			e.setContent(content.toString());
			eroot.addChild(e);
		}
		return eroot;
	}
	
	/**
	 * Writes four children, "da", "t", "rda" and "rt", in the yyyyMMdd and HHmm text that the
	 * timestamp branch of fromXml(Odv) parses back into integers.
	 */
	protected XmlElement getTimeStamp(long planned_time, long real_time){
		XmlElement chd_root = new XmlElement(TAG_TIMESTAMP);
		XmlElement chd_pda = new XmlElement("da");
		chd_pda.setContent(DateTimeHelper.getDateString(planned_time, "yyyyMMdd"));
		chd_root.addChild(chd_pda);
		XmlElement chd_pt = new XmlElement("t");
		chd_pt.setContent(DateTimeHelper.getTimeString(planned_time, "HHmm"));
		chd_root.addChild(chd_pt);
		XmlElement chd_rda = new XmlElement("rda");
		chd_rda.setContent(DateTimeHelper.getDateString(real_time, "yyyyMMdd"));
		chd_root.addChild(chd_rda);
		XmlElement chd_rt = new XmlElement("rt");
		chd_rt.setContent(DateTimeHelper.getTimeString(real_time, "HHmm"));
		chd_root.addChild(chd_rt);
		return chd_root;
	}
	
	/**
	 * Each instruction becomes an "i" element holding action, distance, location name, "x,y"
	 * coordinates (not cast to int, unlike passed stops) and its generic attributes.
	 */
	protected XmlElement getTurnInstructions(ArrayList<TurnInstruction> tis){
		XmlElement eroot = new XmlElement("ti");
		for(TurnInstruction ti:tis){
			XmlElement e = new XmlElement("i");
			
			XmlElement ede = new XmlElement("di");
			ede.setContent(ti.getAction());
			e.addChild(ede);
			
			XmlElement eds = new XmlElement("ds");
			eds.setContent(ti.getDistance()+"");
			e.addChild(eds);
			
			XmlElement en = new XmlElement("n");
			en.setContent(ti.getLocationName());
			e.addChild(en);
			
			XmlElement ec = new XmlElement("c");
			StringBuilder sb = new StringBuilder();
			sb.append(ti.getX());
			sb.append(",");
			sb.append(ti.getY());
			ec.setContent(sb.toString());
			e.addChild(ec);
			
			e.addChild(this.getGenericAttributes(ti.getAttributes()));
			
			eroot.addChild(e);
		}
		return eroot;
	}
	
	/**
	 * Each note becomes a "no" element holding its text and its priority.
	 */
	protected XmlElement getNotes(ArrayList<Note> notes){
		XmlElement eroot = new XmlElement("ns");
		for(Note note:notes){
			XmlElement e = new XmlElement("no");
			
			XmlElement ec = new XmlElement("tx");
			ec.setContent(note.getText());
			e.addChild(ec);
			
			XmlElement ep = new XmlElement("pri");
			ep.setContent(note.getPriority());
			e.addChild(ep);
			
			eroot.addChild(e);
		}
		return eroot;
	}
	
	/**
	 * Writes the origin, then the destination, then each via, which is the positional order that
	 * fromXml(Connection) relies on. Every child is a "p" element produced through the via-point
	 * writer.
	 */
	public XmlElement toXml(Connection rc){
		XmlElement root = new XmlElement("connection");
		root.addChild(this.toXml(rc.getOriginAsViaPoint(), "origin"));
		root.addChild(this.toXml(rc.getDestinationAsViaPoint(), "destination"));
		if(rc.getVias() != null){
			for(int i=0; i<rc.getVias().size(); i++){
				// Vias get usage values "via_0", "via_1" and so on. The reader selects vias by
				// tag, not by these usage values.
				root.addChild(this.toXml(rc.getVias().get(i),"via_" + i));
			}
		}
		return root;
	}
	
	/**
	 * The label is appended after the points, so it does not disturb the origin and destination
	 * positions used when reading.
	 */
	public XmlElement toXml(FavoriteConnection rc){
		XmlElement root = this.toXml((Connection)rc);
		XmlElement e = new XmlElement("label");
		e.setContent(rc.getLabel());
		root.addChild(e);
		return root;
	}
	
	/**
	 * The label goes inside the point element itself, which is where fromXml(FavoriteOdv) looks
	 * for it.
	 */
	public XmlElement toXml(FavoriteOdv odv, String usage){
		XmlElement e = this.toXml((Odv)odv, usage);
		XmlElement label = new XmlElement("label");
		label.setContent(odv.getLabel());
		e.addChild(label);
		return e;
	}
	
	/**
	 * Writes every line field unconditionally, mirroring the children that fromXml(Line) reads.
	 */
	public XmlElement toXml(Line line){
		XmlElement eroot = new XmlElement("m");
		
		XmlElement en = new XmlElement("n");
		en.setContent(line.getName());
		eroot.addChild(en);
		
		XmlElement enu = new XmlElement("nu");
		enu.setContent(line.getNumber());
		eroot.addChild(enu);
		
		XmlElement ety = new XmlElement("ty");
		ety.setContent(line.getMotType()+"");
		eroot.addChild(ety);
		
		XmlElement edes = new XmlElement("des");
		edes.setContent(line.getDestination());
		eroot.addChild(edes);
		
		XmlElement ede = new XmlElement(TAG_DESCRIPTION);
		ede.setContent(line.getDescription());
		eroot.addChild(ede);
		
		XmlElement dv = new XmlElement("dv");
		XmlElement b = new XmlElement("branch");
		b.setContent(line.getBranch());
		dv.addChild(b);
		
		XmlElement i = new XmlElement("li");
		// The id is stored prefixed by the branch. A branch of "AB" with id "12" gives "AB12", and
		// a null branch is concatenated as "null".
		i.setContent(line.getBranch()+line.getId());
		dv.addChild(i);
		
		XmlElement su = new XmlElement("su");
		su.setContent(line.getExtension());
		dv.addChild(su);
		
		XmlElement pr = new XmlElement("pr");
		pr.setContent(line.getProject());
		dv.addChild(pr);
		
		XmlElement dct = new XmlElement("dct");
		dct.setContent(line.getDirection());
		dv.addChild(dct);
		
		XmlElement ne = new XmlElement("ne");
		ne.setContent(line.getNet());
		dv.addChild(ne);
		
		eroot.addChild(dv);
		
		return eroot;
	}
	
	/**
	 * Writes a "p" element. The "u" child is written only when usage is non-null, and "gid" only
	 * when a global id is set. The "attrs" child is always present, even when it is empty.
	 */
	public XmlElement toXml(Odv odv, String usage){
		XmlElement chd_root = new XmlElement(TAG_POINT);
		XmlElement chd_n = new XmlElement("n");
		// The name written excludes the platform part, while the platform is stored separately
		// under "a" in the reference block.
		chd_n.setContent(odv.getNameWithoutPlatform());
		chd_root.addChild(chd_n);
		if(usage!=null){
			XmlElement chd_usage = new XmlElement(TAG_USAGE);
			chd_usage.setContent(usage);
			chd_root.addChild(chd_usage);
		}
		XmlElement chd_desc = new XmlElement(TAG_DESCRIPTION);
		chd_desc.setContent(odv.getDescription());
		chd_root.addChild(chd_desc);
		XmlElement chd_type = new XmlElement("ty");
		chd_type.setContent(odv.getType());
		chd_root.addChild(chd_type);
		chd_root.addChild(this.getTimeStamp(odv.getPlannedTime(), odv.getRealTime()));
		XmlElement chd_ref = new XmlElement("r");
		
		XmlElement refchd_id = new XmlElement("id");
		refchd_id.setContent(odv.getID());
		chd_ref.addChild(refchd_id);

		if(odv.getAdditionalStopInformation().globalId != null) {
			XmlElement refchd_gid = new XmlElement("gid");
			refchd_gid.setContent(odv.getAdditionalStopInformation().globalId);
			chd_ref.addChild(refchd_gid);
		}
		
		XmlElement refchd_stateless = new XmlElement("stateless");
		refchd_stateless.setContent(odv.getStatelessID());
		chd_ref.addChild(refchd_stateless);
		
		XmlElement refchd_omc = new XmlElement("omc");
		refchd_omc.setContent(odv.getOmc()+"");
		chd_ref.addChild(refchd_omc);
		
		XmlElement refchd_pcn = new XmlElement("pc");
		refchd_pcn.setContent(odv.getPlaceName());
		chd_ref.addChild(refchd_pcn);
		
		XmlElement refchd_pid = new XmlElement("pid");
		refchd_pid.setContent(odv.getPlaceID()+"");
		chd_ref.addChild(refchd_pid);
		
		XmlElement refchd_a = new XmlElement("a");
		refchd_a.setContent(odv.getPlatformString());
		chd_ref.addChild(refchd_a);
		
		XmlElement refchd_c = new XmlElement("c");
		// Coordinates keep full double precision here, unlike the int-cast forms used for routes
		// and passed stops.
		String coords = odv.getCoordX() + "," + odv.getCoordY();
		refchd_c.setContent(coords);
		chd_ref.addChild(refchd_c);
		
		XmlElement refchd_m = new XmlElement("mt");
		refchd_m.setContent(odv.getMapName());
		chd_ref.addChild(refchd_m);
		
		XmlElement refchd_ms = new XmlElement("ms");
		refchd_ms.setContent(String.valueOf(odv.getMajorMot()));
		chd_ref.addChild(refchd_ms);
		
		chd_root.addChild(chd_ref);
		
		// Attributes are written inline rather than through getGenericAttributes, but they produce
		// the same "attr"/"n"/"v" shape.
		XmlElement chd_att = new XmlElement(TAG_ATTRIBUTES);
		chd_root.addChild(chd_att);
		for(String key: odv.getAttributes().keySet()){
			String value = odv.getAttributes().get(key);
			XmlElement a = new XmlElement(TAG_ATTRIBUTE);
			
			XmlElement achd_k = new XmlElement(TAG_NAME);
			achd_k.setContent(key);
			a.addChild(achd_k);
			
			XmlElement achd_v = new XmlElement(TAG_VALUE);
			achd_v.setContent(value);
			a.addChild(achd_v);
			
			chd_att.addChild(a);
		}
		return chd_root;
	}
	
	/**
	 * Builds one "l" leg element. Its "ps" child holds the departure and arrival points, and the
	 * other children are the realtime flag, the line, the route, passed stops, turn instructions
	 * and notes.
	 */
	public XmlElement toXml(PartialTrip pt){
		XmlElement root = new XmlElement(TAG_LEG);
		XmlElement stops = new XmlElement("ps");
		
		stops.addChild(this.toXml(pt.getOrigin(), "departure"));
		stops.addChild(this.toXml(pt.getDestination(), "arrival"));
		root.addChild(stops);
		
		XmlElement realtime = new XmlElement("realtime");
		// The realtime flag is written as "1" when the leg is monitored and "0" otherwise.
		realtime.setContent(pt.isRealtimeMonitored()?"1":"0");
		root.addChild(realtime);
		
		XmlElement m = this.toXml(pt.getLine());
		root.addChild(m);
		
		XmlElement pts = this.toXml(pt.getRoute());
		root.addChild(pts);
		
		XmlElement bs = this.getPassedStops(pt.getPassedStops());
		root.addChild(bs);
		
		XmlElement tis = this.getTurnInstructions(pt.getTurnInstructions());
		root.addChild(tis);
		
		XmlElement ns = this.getNotes(pt.getNotes());
		root.addChild(ns);
		
		return root;
	}
	
	/**
	 * Points are written as "x,y" pairs cast to int and separated by single spaces. Points
	 * (10.6,-3.2) and (5,7) give "10,-3 5,7". An empty route gives empty content.
	 */
	public XmlElement toXml(Route route){
		StringBuilder content = new StringBuilder();
		for(int p=0; p<route.getPoints().size(); p++){
			RoutePoint point = route.getPoint(p);
			content.append((int)point.x);
			content.append(",");
			content.append((int)point.y);
			if(p < route.getPoints().size() - 1){
				content.append(" ");
			}
		}
		XmlElement root = new XmlElement("pt");
		root.setContent(content.toString());
		return root;
	}
	
	/**
	 * Writes the dwell time and transport mode into the point's own attribute map before
	 * serialising it, so the caller's point keeps these two entries afterwards.
	 */
	public XmlElement toXml(ViaPoint vp, String usage){
		Odv odv = vp.getPoint();
		odv.getAttributes().put("DwellTime", ""+vp.getInterchangeDuration());
		odv.getAttributes().put("Mot", ""+vp.getMot());
		return toXml(odv, usage);
	}
	
	/**
	 * Writes a "tp" element. It holds generic attributes when present, a label when non-null, the
	 * legs in order, optional "seqroutes" ranges and optional tickets.
	 */
	public XmlElement toXml(Trip trip){
		XmlElement root = new XmlElement(TAG_TRIP);
		
		if(trip.getGenericAttributes()!=null){
			root.addChild(this.getGenericAttributes(trip.getGenericAttributes()));
		}
		
		//label
		if(trip.getLabel() != null){
			XmlElement label = new XmlElement("label");
			label.setContent(trip.getLabel());
			root.addChild(label);
		}
		
		//legs
		XmlElement legs = new XmlElement(TAG_LEGS);
		for(PartialTrip pt:trip.getPartialTrips()){
			legs.addChild(this.toXml(pt));
		}
		root.addChild(legs);
		
		//seqroutes
		if(trip.getViaIndices() != null && trip.getViaIndices().size() > 0){
			XmlElement seqroutes = new XmlElement("seqroutes");
			// Via indices split the legs into 1-based inclusive ranges. With indices [2, 4] and 6
			// legs, the loop writes "1-2" and "3-4", and the final range after the loop is "5-6".
			int from = 1;
			int to = -1;
			Iterator<Integer> iter = trip.getViaIndices().iterator();
			while(iter.hasNext()){
				to = iter.next();
				String spec = "" + from + "-" + to;
				XmlElement sr = new XmlElement("sr");
				sr.setContent(spec);
				seqroutes.addChild(sr);				
				from = to + 1;
			}
			// The last range always ends at the leg count, so it covers the legs after the final
			// via index.
			String spec = "" + from + "-" + (trip.getPartialTripCount());
			XmlElement sr = new XmlElement("sr");
			sr.setContent(spec);
			seqroutes.addChild(sr);	
			root.addChild(seqroutes);
		}
		
		//fares
		if(trip.getTickets() != null && trip.getTickets().size() > 0){
			XmlElement tcs = new XmlElement("tcs");
			
			for (Ticket ticket : trip.getTickets()) {
				XmlElement tc = new XmlElement("tc");
				
				XmlElement net = new XmlElement("net");
				net.setContent(ticket.getTrafficNetworkId());
				tc.addChild(net);
				
				XmlElement n = new XmlElement("n");
				n.setContent(ticket.getKey());
				tc.addChild(n);
				
				XmlElement fa = new XmlElement("fa");
				// The fare is written with Float.toString, so 2.5f is stored as "2.5".
				fa.setContent(Float.toString(ticket.getFare()));
				tc.addChild(fa);
				
				XmlElement un = new XmlElement("un");
				un.setContent(ticket.getUnitName());
				tc.addChild(un);
				
				tcs.addChild(tc);
			}
			
			root.addChild(tcs);
		}
		
		return root;
	}
}
